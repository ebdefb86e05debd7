/*
 * Demotes a space instance with a timeout in milliseconds and completes when the returned future
 * finishes. If the demote call itself throws, start completes with a failure. Otherwise
 * tryComplete waits for the future, then completes with the /spaces/<space>/instances/<id> URL or
 * with an error built from the failure.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.{ExecutionException, Future, TimeUnit}

import com.mileren.admin.demote.DemoteFailedException
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.space.SpaceInstance

class DemoteSpaceRequest(requestInfo: RequestInfo, val spaceInstance: SpaceInstance, val timeout: Long) extends RequestWrapper(requestInfo){

  /**
   * Volatile so that the future written in start is seen by a later tryComplete on another thread.
   */
  @volatile var demoteFuture:Future[_] = _

  override def start(): Unit = {
    try {
      demoteFuture = spaceInstance.demote(timeout, TimeUnit.MILLISECONDS)
    }
    catch {
      case e: Throwable =>
        setCompleted(new Throwable(s"Failed to demote space instance ${spaceInstance.getInstanceId}"))
    }
  }

  override def tryComplete(): Unit = {
    if (demoteFuture.isDone) {
      try {
        demoteFuture.get()
        val statusUrl = s"/spaces/${spaceInstance.getSpace.getName}/instances/${spaceInstance.getId}"
        setCompleted(statusUrl = statusUrl)
      }
      catch {
        case ee: ExecutionException =>
          val cause = ee.getCause
          // DemoteFailedException and TimeoutException causes get their class name as a message
          // prefix; any other Exception cause passes only its message.
          cause match {
            case dfe: DemoteFailedException => setCompleted(new Throwable(s"DemoteFailedException: ${dfe.getMessage}"))
            case te: java.util.concurrent.TimeoutException => setCompleted(new Throwable(s"TimeoutException: ${te.getMessage}"))
            case e: Exception => setCompleted(new Throwable(s"${e.getMessage}"))
          }

        case e: Exception => setCompleted(new Throwable(s"${e.getMessage}"))
      }
    }
  }

  override def close(): Unit = {}
}
