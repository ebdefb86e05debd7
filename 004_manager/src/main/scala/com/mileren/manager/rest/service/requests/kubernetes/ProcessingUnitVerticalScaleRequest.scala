/*
 * Scales the CPU and memory limits of a processing unit's stateful sets. It builds JSON patch
 * operations and runs a ProcessingUnitVerticalScale task on its own single-thread executor. start
 * builds the patches and the description, then submits the task. tryComplete turns the finished
 * future into success or failure, and close shuts the executor down. Partition status changes
 * reported through the nested listener are stored in properties as they arrive.
 */
package com.mileren.manager.rest.service.requests.kubernetes

import com.mileren.manager.rest.kubernetes.{PartitionStatusChangedEventListener, ProcessingUnitVerticalScale}
import com.mileren.manager.rest.model.PatchJsonRequest
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import io.kubernetes.client.openapi.models.V1StatefulSet
import org.ralrario.admin.space.Space

import java.util.concurrent.{ExecutionException, Executors}
import scala.collection.JavaConverters.seqAsJavaListConverter

class ProcessingUnitVerticalScaleRequest (info: RequestInfo,
                                         puName: String,
                                         statefulSetList: java.util.List[V1StatefulSet],
                                         memory: String,
                                         cpu: String,
                                         space: Space
                                        ) extends RequestWrapper(info) {

  var patchFuture: java.util.concurrent.Future[String] = _
  val executorService = Executors.newSingleThreadExecutor()
  /**
   * Handed to the scale task, which reports partition status changes through it into properties.
   */
  private val listener: PartitionStatusListener = new PartitionStatusListener

  /**
   * Submit the scale task to the executor.
   */
  override def start(): Unit = {
    val patchJsonRequestList:java.util.List[PatchJsonRequest] = createPatchRequestForScalingResources.asJava
    description = getDescriptionMessage
    val serviceLevelPatch = new ProcessingUnitVerticalScale(puName, statefulSetList, patchJsonRequestList,listener, space )
    try {
      // If submission throws, the request is completed with an error and patchFuture stays unset.
      patchFuture = executorService.submit(serviceLevelPatch)
    } catch {
      case e: Exception =>
        setCompleted(new Throwable(s"Failed to submit scale request for processing unit [$puName] " +
          s"with error ${e.getMessage}"))
    }
  }

  /**
   * Check if the future completed.
   */
  override def tryComplete(): Unit = {
    if(patchFuture.isDone){
      try{
        patchFuture.get()
        setCompleted()
      } catch {
        // A task failure completes with its original cause. Any other exception from get, such as
        // cancellation or interruption, is rewrapped with only its message.
        case ee: ExecutionException => setCompleted(ee.getCause)
        case e: Exception => setCompleted(new Throwable(e.getMessage))
      }
    }
  }

  /**
   * Close the executor.
   */
  override def close(): Unit = {
      executorService.shutdown()
    }

  /**
   * Create a request to change cpu and memory using the received parameters.
   * @return - list of PatchJsonRequests
   */
 private def createPatchRequestForScalingResources : List[PatchJsonRequest] = {
    // Each given value is prepended, so with both memory and cpu the list is cpu first, then
    // memory. With neither, it is empty.
    var patchJsonRequestList : List[PatchJsonRequest] = List()

    if (memory != null) patchJsonRequestList = createBasicPatchJsonRequest("memory", memory) :: patchJsonRequestList
    if (cpu != null) patchJsonRequestList = createBasicPatchJsonRequest("cpu", cpu) :: patchJsonRequestList

    patchJsonRequestList
  }

  private def createBasicPatchJsonRequest(resourceType: String, value:String) : PatchJsonRequest = {
    // Targets the first container of the pod template; for example, resourceType "cpu" gives
    // /spec/template/spec/containers/0/resources/limits/cpu.
    val patchJsonRequest = new PatchJsonRequest("replace",
      "/spec/template/spec/containers/0/resources/limits/".concat(resourceType), value)
    patchJsonRequest
  }

  private def getDescriptionMessage: String = {
    var description = s"Scale resources of processing unit: [$puName]"
    // For example, puName "a" with only memory "2Gi" gives: Scale resources of processing unit:
    // [a], memory: [2Gi].
    if (memory != null) description = description.concat(s", memory: [$memory]")
    if (cpu != null) description = description.concat(s", cpu: [$cpu]")

    description
  }

  class PartitionStatusListener extends PartitionStatusChangedEventListener{
    def partitionStatusChanged(partitionName: String, status: String): Unit ={
        // Keyed by partition name, so a later status for the same partition overwrites the earlier
        // one.
        properties.put(partitionName, status)
    }
  }

}
