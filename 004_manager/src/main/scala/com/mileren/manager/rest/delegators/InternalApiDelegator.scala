/*
 * Adapts service-layer results for a REST layer that works in Java types. Each public method
 * forwards to one of four injected services (host, internal, db, pu) and unwraps the Try or Option
 * result. Most failures are rethrown, either directly or through JavaScalaUtil.getOrThrow. The
 * utilization, space-instance and type-property lookups instead log through
 * handleApiExceptionErrors and return null. Scala sequences become java.util lists through the
 * JavaConversions implicits, and nullable boxed Booleans are turned into plain flags before being
 * passed on. downloadServicesDumpGet has the most logic of its own: it picks a dump source,
 * streams the zip and then deletes it.
 */
package com.mileren.manager.rest.delegators

import com.mileren.manager.rest.model.{DbConnectivityData, ExtendedProcessingUnit, GridServiceLog, ObjectTypesProperties, ProcessingUnitHostUtilization, ProcessingUnitInstanceUtilization, ProxyStatistics, ResourcesLimits, ServicesDumpResultContainer, SpaceInstanceUI, SpaceQueryResultUI, SpaceUtilization, Topology}
import com.mileren.manager.rest.service.{DbService, HostService, InternalService, PuService}
import com.mileren.manager.rest.util.JavaScalaUtil
import com.mileren.manager.rest.util.ServicesDumpUtils
import io.kubernetes.client.custom.Quantity
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import java.io.{File, IOException}
import java.lang
import java.util
import org.ralrario.core.GigaSpace
import org.slf4j.LoggerFactory
import com.mileren.manager.rest.model.GenerateStatefulPuRequest
import com.mileren.manager.rest.requests.RequestInfo
import com.mileren.manager.rest.model.ProcessingUnitRequest
import io.kubernetes.client.openapi.models.V1StatefulSet
import scala.util.{Failure, Success, Try}

/**
 * The services are vars, so they can be reassigned after construction; each method reads the
 * current field value at call time.
 */
class InternalApiDelegator(var hostService: HostService,
                           var internalService: InternalService,
                           var dbService: DbService,
                           var puService: PuService) {

  private val _logger = LoggerFactory.getLogger(classOf[InternalApiDelegator].getName)

  def getDataConnectivityConfig: String = JavaScalaUtil.getOrThrow(internalService.getUIConfig)

  /**
   * The exception held by a Failure is rethrown as is, so callers see the service's own exception
   * type.
   */
  def getContainerLog(containerId: String): GridServiceLog = {
    val result = internalService.getContainerLog(containerId)
    result match {
      case Success(v) => v
      case Failure(e) => throw e
    }
  }

  /**
   * Each optional argument goes through Option(...), so a null from the caller becomes None;
   * driverClassName and dbUrl are passed through unwrapped.
   */
  def getDBMetadataDriverClassNameDbUrl(driverClassName: String, dbUrl: String, driverJarFilePath: String, resourceName: String, mavenGroupId: String, mavenArtifactId: String, mavenVersion: String, user: String, password: String): DbConnectivityData = {
    dbService.getDbMetadata(driverClassName, dbUrl,
      Option(driverJarFilePath),
      Option(resourceName),
      Option(mavenGroupId),
      Option(mavenArtifactId),
      Option(mavenVersion),
      Option(user),
      Option(password))
  }

  def getReportBySpaceName(spaceName: String): String = internalService.getReportBySpaceName(spaceName)

  def getHeapSizeReport(spaceName: String, partitionId: String): String = {
    JavaScalaUtil.getOrThrow(internalService.getHeapSizeReport(spaceName, partitionId));
  }

  /**
   * Makes the same getReportBySpaceName call as the method above; it does not reach
   * internalService.getHeapSizeReport.
   */
  def getHeapSizeReportByName(spaceName: String): String = internalService.getReportBySpaceName(spaceName)
  

  def deleteProxyLogoutSession(sessionID:java.lang.String): Unit={
    internalService.deleteProxyLogoutSession(sessionID)
  }

  def getResourcesElastic(serviceName:java.lang.String, partitionId:java.lang.String): ResourcesLimits={
    JavaScalaUtil.getOrThrow(internalService.getResourcesElastic(serviceName, partitionId))
  }

  def generateAndDeployStatefulPu(response: HttpServletResponse, projectJson: GenerateStatefulPuRequest , request:HttpServletRequest):java.lang.String = {
    val result = internalService.generateAndDeployStatefulPu(response, projectJson,request)
    result match {
      case Success(v) => v
      case Failure(e) => throw e
    }
  }

  def generateStatefulPu(response: HttpServletResponse,projectJson: String):java.lang.String ={
    val result = internalService.generateStatefulPu(response, projectJson)
    result match {
      case Success(v) => v
      case Failure(e) => throw e
    }
  }

  def downloadZip(response: HttpServletResponse, file: File): java.lang.String = {
    JavaScalaUtil.getOrThrow(internalService.downloadZip(response, file))
  }

  /**
   * Sums notify-registration counts over every space from getAllSpaces, and a space with no
   * statistics adds 0. For example, spaces with counts 3, none and 5 give 8, and no spaces at all
   * give 0.
   */
  def getNotifyRegCountAllSpaces: Long = {
   internalService.getAllSpaces.map(space => internalService.getDeploymentsSpacesIdStatistics(space.getName))
      .map {
        case Some(i) => i.getNotifyRegistrationCount
        case None => 0l
      }.sum
  }
  
  /**
   * A space without statistics yields 0, so it reads the same as a space with zero registrations.
   */
  def getNotifyRegCountForSpaces(space:String): Long = {
        internalService.getDeploymentsSpacesIdStatistics(space) match {
          case Some(i) => i.getNotifyRegistrationCount
          case None => 0l
        } 
  }


  def getSpacesUtilizationFromRest: util.List[SpaceUtilization] = {
    import scala.collection.JavaConversions._
    val javaList: util.List[SpaceUtilization]= internalService.getSpacesUtilization
    javaList
  }
  def isServiceTieredStorage(service: String) : Boolean = { internalService.isServiceTieredStorage(service) }
  

  /**
   * A failure is logged and null is returned instead of an exception, so callers must check for
   * null.
   */
  def getServiceInstancesUtilizationFromRest(serviceName: String): util.List[ProcessingUnitInstanceUtilization] = {
    import scala.collection.JavaConversions._
    internalService.getPuInstancesUtilization(serviceName) match {
      case Success(value) => seqAsJavaList(value)
      case Failure(e) =>
        handleApiExceptionErrors(s"Couldn't get the instances utilization info for service $serviceName", e)
        null
    }
  }

  /**
   * None is treated as "no such space": the message is logged without an exception and null is
   * returned.
   */
  def getSpaceInstancesUtilizationFromRest(spaceName: String): util.List[SpaceInstanceUI] = {
    import scala.collection.JavaConversions._

    internalService.getDeploymentsSpacesInstances(spaceName) match {
      case Some(value) => seqAsJavaList(value)
      case None =>
        handleApiExceptionErrors(s"Couldn't not get space instances info for space ${spaceName}; No such space.")
        null
    }
  }

  def getServiceHostUtilizationInfoByRest(serviceName: String): util.List[ProcessingUnitHostUtilization] = {
    import scala.collection.JavaConversions._

    // Same log-and-return-null handling as the instance utilization lookup.
    internalService.getPuHostUtilization(serviceName) match {
      case Success(value) => seqAsJavaList(value)
      case Failure(e) =>
        handleApiExceptionErrors(s"Couldn't get the host utilization info of service $serviceName", e)
        null
    }
  }

  /**
   * A null Boolean counts as false, so a null withExplainPlan or ramOnly sends false. The second
   * argument to the service is always None.
   */
  def querySpace(spaceName: String, queryString: String, withExplainPlan: java.lang.Boolean,
                 user: String, credentials: String, ramOnly: java.lang.Boolean): SpaceQueryResultUI = {
    val scalaResult: Try[SpaceQueryResultUI] = internalService.querySpaceByExpression(spaceName, None, queryString,
      withExplainPlan != null && withExplainPlan, user, credentials, ramOnly != null && ramOnly)

    JavaScalaUtil.getOrThrow(scalaResult)
  }

  def getProxyPoolStatistic(): ProxyStatistics={
    internalService.getProxyPoolStatistic()
  }

  def getServicesFromRest: util.List[ExtendedProcessingUnit] = {
    import scala.collection.JavaConversions._
    val javaList: util.List[ExtendedProcessingUnit] = internalService.getAllExtendedDeployments
    javaList
  }

  def getContextPropertiesForPu(serviceName: String): util.Properties = {
    val scalaResult = internalService.getContextPropertiesForPu(serviceName)

    JavaScalaUtil.getOrThrow(scalaResult)
  }

  /**
   * A failure is logged and null is returned rather than thrown.
   */
  def getSpaceTypePropertiesFromRest(spaceId: String, typeName: String): ObjectTypesProperties = {
    internalService.getSpaceDataTypeProperties(spaceId, typeName) match {
      case Success(value) => value
      case Failure(e) =>
        handleApiExceptionErrors(s"Couldn't get the space type properties for space $spaceId and type $typeName", e)
        null
    }
  }

  /**
   * The id and generation are passed unchanged to the service's chunk map lookup, and a Failure is
   * unwrapped by getOrThrow.
   */
  def pusIdRoutingGet(id: String, generation: Int): Topology = {
    val tryRes = internalService.getProcessingUnitChunksMap(id,generation)
    JavaScalaUtil.getOrThrow(tryRes)
  }

  def getGigaSpace(id: String) : GigaSpace = {
    val tryRes = internalService.getGigaSpace(id)
    JavaScalaUtil.getOrThrow(tryRes)
  }

  def downloadServicesDumpGet(containerId: String, allServices: lang.Boolean, puName: String, response: HttpServletResponse): String = {
    if (_logger.isDebugEnabled) {
      _logger.debug(">>> DownloadServicesApi, containerId=" + containerId)
      _logger.debug(">>> DownloadServicesApi, allServices=" + allServices)
      _logger.debug(">>> DownloadServicesApi, puName=" + puName)
    }

    // Starts as a success with both fields null. If containerId, allServices and puName are all
    // null, this default survives and leads to the failure-message branch.
    var servicesDumpResultContainer = Success(ServicesDumpResultContainer(null, null)): Try[ServicesDumpResultContainer]

    // containerId takes precedence over allServices, which takes precedence over puName.
    // allServices only needs to be non-null, so even Boolean false selects the all-hosts dump.
    if (containerId == null) {
      if (allServices == null) {
        if (puName != null) servicesDumpResultContainer = hostService.getProcessingUnitServicesDump(puName)
      }
      else servicesDumpResultContainer = Success(hostService.getAllHostsServicesDump)
    }
    else servicesDumpResultContainer = hostService.getContainerServicesDump(containerId)

    // A Failure from the host service skips both branches and ends at "DOWNLOAD_FAILED".
    if (servicesDumpResultContainer.isSuccess) {
      val entityName = servicesDumpResultContainer.get.entityName
      val fileName = servicesDumpResultContainer.get.fileName
      if (entityName != null && fileName != null) {
        val downloadDir = ServicesDumpUtils.getDownloadDirectory("restui-downloads")
        // When the download directory is missing, nothing is streamed, yet "DOWNLOAD_SUCCESS" is
        // still returned.
        if (downloadDir.exists) {
          val zipFileToDownload = new File(downloadDir, fileName)
          ServicesDumpUtils.download(zipFileToDownload, entityName, response, _logger)
          // The zip is removed after streaming; the delete result is only written to the debug
          // log.
          val deleted = zipFileToDownload.delete
          if (_logger.isDebugEnabled) {
            _logger.debug(" DownloadServicesApi, deleted=" + deleted)
          }
        }
        return "DOWNLOAD_SUCCESS"
      }
      else {
        // Builds the subject of the failure message from the same three request parameters,
        // checking allServices first.
        var messagePrefix = ""
        if (allServices == null) {
          if (containerId == null) {
            if (puName != null) messagePrefix = " for service [" + puName + "]"
          }
          else messagePrefix = " for container [" + containerId + "]"
        }
        else messagePrefix = "all services"
        return "Failed to generate services dump for " + messagePrefix
      }
    }
    "DOWNLOAD_FAILED"
  }

  /**
   * Logs at error level when debug is enabled, otherwise at warn level if that is enabled. e
   * defaults to null for callers that have no exception to attach.
   */
  private def handleApiExceptionErrors(msg:String, e : Throwable = null) : Unit = {
    if (_logger.isDebugEnabled)
      _logger.error(msg, e)
    else if (_logger.isWarnEnabled)
      _logger.warn(msg, e)
  }

  def getResourcesStatefulSet(statefulSetName: java.lang.String): util.Map[String, Quantity] = JavaScalaUtil.getOrThrow(internalService.getResourcesStatefulSet(statefulSetName))

  @throws(classOf[IOException])
  def getStatefulStFromService(serviceName:java.lang.String):java.util.List[io.kubernetes.client.openapi.models.V1StatefulSet]={
    internalService.getStatefulSetOfService(serviceName)
  }

  def getStatefulSetHashSet (puName: String, partitionIds: java.util.List[java.lang.String]): util.HashSet[V1StatefulSet] = {
    import scala.collection.JavaConversions._
    // A null partition list becomes None; otherwise the Java list is copied into a Scala List for
    // the service.
    internalService.getStatefulSetHashSet(puName, Option(partitionIds).map(_.toList))
  }
  def predeploy(deployment :ProcessingUnitRequest, requestInfo :RequestInfo):java.lang.String ={
    // requestInfo goes in the second parameter list of preDeploy, and the Try result is unwrapped
    // by getOrThrow.
    JavaScalaUtil.getOrThrow(puService.preDeploy(deployment)(requestInfo))
  }


  def postdeploy(puName:String, requestInfo :RequestInfo):java.lang.String ={
    // Same pattern as predeploy: puName and requestInfo go in separate parameter lists.
    JavaScalaUtil.getOrThrow(puService.postDeploy(puName)(requestInfo))

  }
}
