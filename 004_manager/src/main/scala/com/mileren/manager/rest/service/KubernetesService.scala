/*
 * Validates and submits patches to a Kubernetes statefulSet, and reads a statefulSet's container
 * arguments. Both operations first need a Kubernetes environment and an existing statefulSet, and
 * report most failed checks as a Failure. A patch is only handed to the RequestManager after the
 * statefulSet has been tied to a processing unit and the scale check on its partitions has passed.
 */
package com.mileren.manager.rest.service

import com.mileren.manager.rest.kubernetes.KubernetesUtils
import com.mileren.manager.rest.model.PatchJsonRequest
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.service.requests.kubernetes.PatchStatefulSetRequest
import com.mileren.manager.rest.util.DeploymentServiceUtils.{doesStatefulSetExist, getGsProcessingUnitById, isKubernetes, validateAndCalculatePartitionsForScale}
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.pu.ProcessingUnitType

import java.util
import scala.util.{Failure, Success, Try}

class KubernetesService(implicit val admin: DefaultAdmin, val resourceManager: ResourceManager, val requestManager: RequestManager) {

  /**
   * Checks run in order: environment, existence, fetch, processing-unit label, unit lookup,
   * readiness probe for stateful units, then scale validation. The first failing check ends the
   * method.
   */
  def patchStatefulSet(statefulSetName: String, patchesRequest: List[PatchJsonRequest], revertOnFailure: Boolean)(implicit requestInfo: RequestInfo): Try[String] = {
    if (!isKubernetes) {
      return Failure(new CouldNotPerformOperationException("Applicable only in Kubernetes environment"))
    }
    doesStatefulSetExist(statefulSetName) match {
      case Failure(exception) => Failure(exception)
      case Success(false) => Failure(new IdNotFoundException(s"Did not find statefulSet [$statefulSetName]"))
      case Success(true) =>
        Try(KubernetesUtils.getInstance.getStatefulSet(statefulSetName)) match {
          // Like the other checks, a failed fetch is returned as a Failure.
          case Failure(e) => Failure(new CouldNotPerformOperationException(e.getMessage).initCause(e))
          case Success(statefulSet) =>
            // The "release" label names the processing unit, and a statefulSet without it is
            // rejected.
            val processingUnitName = statefulSet.getMetadata.getLabels.get("release")
            if (processingUnitName == null) {
              return Failure(new CouldNotPerformOperationException("Supported only for processing units"))
            }
            val pu = getGsProcessingUnitById(processingUnitName, admin) match {
              // A failed unit lookup is rethrown here instead of being returned in the Try.
              case Failure(exception) => throw exception
              case Success(value) => value
            }
            var partitionId: String = null
            var partitionIds: List[Integer] = List.empty
            // Only stateful units need a readiness probe on the first container and supply a
            // partition. For example, a pod-template label partitionId of "2" gives partitionIds
            // List(2). Other unit types validate with an empty list.
            if (ProcessingUnitType.STATEFUL.equals(pu.getType)) {
              if (statefulSet.getSpec.getTemplate.getSpec.getContainers.get(0).getReadinessProbe == null) {
                return Failure(new CouldNotPerformOperationException("ReadinessProbe must be enabled"))
              }
              partitionId = statefulSet.getSpec.getTemplate.getMetadata.getLabels.get("partitionId")
              // A missing or non-numeric partitionId label makes parseInt throw out of the method.
              partitionIds = List(Integer.parseInt(partitionId))
            }
            // Only a failure matters here; the computed partitions are discarded.
            validateAndCalculatePartitionsForScale(processingUnitName, partitionIds, admin) match {
              case Failure(exception) => return Failure(exception)
              case Success(_) =>
            }
            // The Try returned by the request manager's submit is the method's result.
            requestManager submit new PatchStatefulSetRequest(requestInfo, statefulSetName, patchesRequest, revertOnFailure)
        }
    }
  }

  def getResourcesArgs(statefulSetName: String): Try[util.List[String]] = {
    if (!isKubernetes) {
      Failure(new CouldNotPerformOperationException("Applicable only in Kubernetes environment"))
    } else {
      doesStatefulSetExist(statefulSetName) match {
        // The statefulSet is fetched again after the existence check, and the args of the first
        // container in its pod template are returned.
        case Success(true) => Success(KubernetesUtils.getInstance.getStatefulSet(statefulSetName).getSpec.getTemplate.getSpec.getContainers.get(0).getArgs)
        case Success(false) => Failure(new IdNotFoundException(s"Did not find statefulSet [$statefulSetName]"))
        case Failure(e) => Failure(e)
      }
    }
  }

}
