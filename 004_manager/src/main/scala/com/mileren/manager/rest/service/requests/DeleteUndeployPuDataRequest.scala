/*
 * Deletes the tiered storage data of an undeployed processing unit on a single background thread.
 * start submits the deletion job. The status listener copies each instance id and its status into
 * properties. tryComplete checks the future and completes with success or the failure, and close
 * shuts the executor down.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.{Callable, ExecutionException, Executors}

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.internal.space.events.InternalSpaceDeleteInstancePersistentDataEventListener

class DeleteUndeployPuDataRequest(requestInfo: RequestInfo, admin: DefaultAdmin, val puName: String)
  extends RequestWrapper(requestInfo){

  private val listener: InternalSpaceDeleteInstanceStatusListener = new InternalSpaceDeleteInstanceStatusListener
  var future:java.util.concurrent.Future[Unit] = _

  override def start(): Unit = {
    description = s"Delete undeployed pu [$puName] data and meta data"
    // executorService is declared further down, but it is set up during construction, before start
    // can run.
    future = executorService.submit(new DeletePersistentPuDataCallable)
  }

  override def tryComplete(): Unit ={
    if (future.isDone) {
      try {
        future.get()
        setCompleted()
      }
      catch {
        // Unwraps the exception thrown by the deletion job so that its own cause is reported, not
        // the wrapper.
        case ee: ExecutionException =>
          val cause = ee.getCause
          setCompleted(cause)

        case e: Exception => setCompleted(new Throwable(e.getMessage))
      }
    }
  }

  class DeletePersistentPuDataCallable extends Callable[Unit]{

    override def call(): Unit = {
      // Runs on the executor thread, so waiting here does not hold up tryComplete.
      val driver = admin.waitForDriver
      driver.deleteTieredStorageData(puName, listener)
    }
  }

  class InternalSpaceDeleteInstanceStatusListener extends InternalSpaceDeleteInstancePersistentDataEventListener {
    override def spaceInstanceDeleteStatusChanged(instanceId: String, status: String): Unit = {
      properties.put(instanceId, status)
    }
  }

  override def close(): Unit = {
    executorService.shutdown()
  }

  val executorService = Executors.newSingleThreadExecutor
}
