package com.mileren.manager.rest.service.requests.kubernetes

import com.mileren.manager.rest.kubernetes.PatchStatefulSet
import com.mileren.manager.rest.model.PatchJsonRequest
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}

import java.util.concurrent.{ExecutionException, Executors}
import scala.collection.JavaConverters.seqAsJavaListConverter

/**
 * A request to change Statefulset definition
 *
 * @param info - request info
 * @param statefulSetName - the name of the statefulset
 * @param patchJsonRequests - the definition to patch
 * @param revertOnFailure - passed on to the patch task
 *
 */
class PatchStatefulSetRequest(info: RequestInfo,
                              statefulSetName: String,
                              patchJsonRequests: List[PatchJsonRequest],
                              revertOnFailure: Boolean) extends RequestWrapper(info) {

  var patchFuture: java.util.concurrent.Future[String] = _
  /**
   * Each request owns a single-thread executor that close() shuts down, so it cannot be reused
   * afterwards.
   */
  val executorService = Executors.newSingleThreadExecutor()

  /**
   * Submit the patch task to the executor.
   */
  override def start(): Unit = {
    description = s"Patch request for Statefulset: [$statefulSetName]"
    // PatchStatefulSet takes a java.util.List, so the Scala list is converted here.
    val requestList = patchJsonRequests.asJava
    try {
      patchFuture = executorService.submit(new PatchStatefulSet(statefulSetName, requestList, revertOnFailure))
    } catch {
      case e: Exception =>
        setCompleted(new Throwable(s"Failed to submit patch request for statefulset [$statefulSetName] " +
          s"with error ${e.getMessage}"))
      }
  }

  /**
   * Check if the future completed.
   */
  override def tryComplete(): Unit = {
      if(patchFuture.isDone) {

        try {
          patchFuture.get()
          setCompleted()
        } catch {
          // Unwraps the task's failure, keeping its message in the text and the original cause
          // attached.
          case ee: ExecutionException => setCompleted(new Throwable(s"Failed to patch statefulset [$statefulSetName], ${ee.getCause.getMessage}", ee.getCause))
        }
      }
    }

  /**
   * Close the executor.
   */
  override def close(): Unit = {
      // shutdown() lets an already running patch finish; it does not interrupt it.
      executorService.shutdown()
    }
 }
