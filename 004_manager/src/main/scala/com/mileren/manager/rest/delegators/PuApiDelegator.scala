/*
 * Adapts REST-facing calls on processing units, data gateways and deployment resources to the
 * shared puService, which is the only state the class holds. Each method forwards its arguments
 * and passes the service's Try result through JavaScalaUtil.getOrThrow, so a service failure
 * reaches the caller as that helper's outcome rather than as a value. Nullable strings and lists
 * are wrapped with Option before forwarding, so null becomes None. Where the service returns an
 * Option, a missing value is turned into an IdNotFoundException failure first. Resource upload and
 * delete rebuild ResourceInUseException with a message that names the deployment using the
 * resource.
 */
package com.mileren.manager.rest.delegators

import java.io.File
import java.util

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.requests.RequestInfo
import com.mileren.manager.rest.service.{IdNotFoundException, PuService, ResourceInUseException}
import com.mileren.manager.rest.util.JavaScalaUtil
import org.ralrario.admin.pu.ProcessingUnitType
import org.springframework.web.multipart.MultipartFile

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

class PuApiDelegator(var puService: PuService) {

  def pusGet(): util.List[ProcessingUnit] = puService.getAllDeployments

  def pusUndeployedGet(): util.List[UndeployedPuMetaData] = puService.getUndeployedPus

  def pusIdInstancesInstanceIdDelete(id: String, instanceId: String, requestInfo: RequestInfo) =
    JavaScalaUtil.getOrThrow(puService.decrementPu(id, instanceId)(requestInfo))

  def pusIdDelete(id: String, keepFile: Boolean, drainMode: Option[String], drainTimeout: Option[String], requestInfo: RequestInfo) =
    // drainMode is flattened to null when absent, while drainTimeout is forwarded still wrapped in
    // its Option.
    JavaScalaUtil.getOrThrow(puService.deleteDeployment(id, keepFile, drainMode.orNull, drainTimeout)(requestInfo))

  def pusIdUndeployedDelete(id: String, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.deleteUndeployedPuData(id)(requestInfo))

  def pusUndeployedReplaceLeader(id: String, partitionId: Integer, instanceId: String, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.replaceUndeployedPuLeader(id, partitionId, instanceId)(requestInfo))

  def pusUndeployedReplaceIp(id: String, instanceId: String, ip: String, validateHost: Boolean, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.replaceUndeployedPuInstanceIp(id, instanceId, ip, validateHost)(requestInfo))

  /**
   * A missing deployment becomes a failed Try carrying IdNotFoundException, so it goes through the
   * same getOrThrow path as other service failures.
   */
  def pusIdGet(id: String): ProcessingUnit = {
    val t: Try[ProcessingUnit] =
      puService.getDeployment(id) match {
        case Some(puInstance) => Success(puInstance)
        case None => Failure(new IdNotFoundException("The requested processing unit does not exist"))
      }

    JavaScalaUtil.getOrThrow(t)
  }

  def datagatewayIdGet(id: String): ProcessingUnit = {
    val t: Try[ProcessingUnit] =
      puService.getDeployment(id) match {
        case Some(pu) =>
          // The type is matched case-insensitively against the enum constant's name. A processing
          // unit of any other type gets the same not-found message as a missing id, so callers
          // cannot tell the two cases apart.
          if (pu.processingUnitType.equalsIgnoreCase(ProcessingUnitType.DATA_GATEWAY.name()))
            Success(pu)
          else
            Failure(new IdNotFoundException("The requested processing unit does not exist"))
        case None =>
          Failure(new IdNotFoundException("The requested processing unit does not exist"))
      }

    JavaScalaUtil.getOrThrow(t)
  }

  def dataGatewayIdDelete(id: String, keepFile: Boolean, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.deletedataGateway(id, keepFile)(requestInfo))

  def dataGatewayPost(name: String, instances: Integer, contextProperties: Option[String], requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.deployDataGateway(name, instances, contextProperties)(requestInfo))

  def pusIdInstancesPost(id: String, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.incrementPu(id)(requestInfo))

  def pusIdInstancesGet(id: String): util.List[ProcessingUnitInstance] = {
    // The service yields a Scala sequence, which is converted here into the java.util.List that
    // the signature declares.
    val list = JavaScalaUtil.getOrThrow(puService.getDeploymentInstances(id))
    seqAsJavaListConverter(list).asJava
  }

  def pusIdInstancesInstanceIdGet(id: String, instanceId: String): ProcessingUnitInstance =
    JavaScalaUtil.getOrThrow(puService.getDeploymentInstance(id, instanceId))

  def pusIdQuiescePost(id: String, description: String, requestInfo: RequestInfo): String =
    // Option.apply maps a null description to None, so an omitted description is forwarded as
    // absent.
    JavaScalaUtil.getOrThrow(puService.quiesce(id, Option.apply(description))(requestInfo))

  def pusIdUnquiescePost(id: String, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.unquiesce(id)(requestInfo))

  def pusPost(deployment: ProcessingUnitRequest, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.deploy(deployment)(requestInfo))

  def pusResourcesGet(): util.List[String] = puService.getDeploymentsResources

  def getDeploymentResource(name: String): File = JavaScalaUtil.getOrThrow(puService.getDeploymentResource(name))

  def pusResourcesPut(file: MultipartFile, requestInfo: RequestInfo): String = {
    val t: Try[String] = puService.addResource(file.getOriginalFilename, file.getInputStream)(requestInfo) match {
      // A fresh ResourceInUseException is built with a readable message and the same
      // deploymentName. Other failures and the uploaded resource's URL pass through unchanged.
      case Failure(e: ResourceInUseException) => Failure(new ResourceInUseException(
        s"""The resource is currently in use by processing unit ${e.deploymentName} and cannot be replaced""", e.deploymentName))
      case Failure(e) => Failure(e)
      case Success(resourceURL: String) => Success(resourceURL)
    }
    JavaScalaUtil.getOrThrow(t)
  }

  def pusResourcesIdDelete(name: String): String = {
    val t: Try[String] =
      puService.deleteDeploymentsResources(name) match {
        // The service's not-found error is replaced by a fixed message, and a successful deletion
        // is reported with a fixed confirmation string instead of the service's value.
        case Failure(_: IdNotFoundException) => Failure(new IdNotFoundException("The resource does not exist"))
        case Failure(e: ResourceInUseException) => Failure(new ResourceInUseException(
          s"""The resource is currently in use by processing unit ${e.deploymentName} and cannot be replaced""", e.deploymentName))
        case Failure(e) => Failure(e)
        case Success(_) => Success("The resource was deleted successfully")
      }
    JavaScalaUtil.getOrThrow(t)
  }

  def pusIdInstancesInstanceIdRelocatePost(id: String, instanceId: String, containerId: String, requestInfo: RequestInfo): String =
    // A null containerId becomes None, so the service receives no target container.
    JavaScalaUtil.getOrThrow(puService.relocatePuInstance(id, instanceId, Option.apply(containerId))(requestInfo))

  def pusIdScaleHPost(id: String, target: Int, memory: String, cpu: String, requestInfo: RequestInfo): String =
    JavaScalaUtil.getOrThrow(puService.processingUnitScaleH(id, target,
      Option.apply(memory), Option.apply(cpu))(requestInfo))

  def processingUnitVerticalScale(puName: String, partitionIds: util.List[String], memory: String, cpu: String,
                                  timeout: String, requestInfo: RequestInfo): String =
    // Option(partitionIds) yields None for a null list. Otherwise the Java list is converted to a
    // Scala List through the JavaConversions implicits. For example, ["1","2"] becomes
    // Some(List("1","2")). memory, cpu and timeout each become None when null.
    JavaScalaUtil.getOrThrow(puService.processingUnitVerticalScale(puName, Option(partitionIds).map(x => x.toList),
      Option(memory), Option(cpu), Option(timeout))(requestInfo))

  def setLogLevel(id: String, log: String, level: String): String =
    JavaScalaUtil.getOrThrow(puService.setLogLevel(id, log, level))

  def setLogLevelByPuInstance(id: String, instanceId: String, log: String, level: String): String =
    JavaScalaUtil.getOrThrow(puService.setLogLevelByPuInstance(id, instanceId, log, level))
}
