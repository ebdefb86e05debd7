/*
 * Serves the REST layer's processing unit operations. Read calls look units up through the admin
 * API and turn them into REST model objects through the implicit conversions at the top. Change
 * calls (deploy, undeploy, scale, relocate, quiesce, increment, decrement) build a request object
 * and hand it to the RequestManager, whose Try[String] is returned as is. Most methods first
 * resolve the id with DeploymentServiceUtils.getGsProcessingUnitById and pass a lookup Failure
 * back unchanged. Deployment archives are kept by the ResourceManager, checked against units that
 * use them, and on deletion also removed from each grid service manager.
 */
package com.mileren.manager.rest.service

import java.io.{File, FileNotFoundException, InputStream}

import com.mileren.admin.quiesce.QuiesceState
import com.mileren.internal.utils.StringUtils
import com.mileren.manager.rest.kubernetes.{KubernetesClientUtils, KubernetesUtils}
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.service.requests._
import com.mileren.manager.rest.service.requests.kubernetes.ProcessingUnitVerticalScaleRequest
import com.mileren.manager.rest.util.{Constants, DeploymentServiceUtils}
import com.mileren.start.SystemLocations
import grizzled.slf4j.Logger
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.internal.pu.InternalProcessingUnit
import org.ralrario.admin.pu.{ProcessingUnitDeployment, ProcessingUnitType, ProcessingUnit => GSProcessingUnit, ProcessingUnitInstance => GSProcessingUnitInstance}
import org.ralrario.admin.space.Space

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * The implicit modifier covers the whole parameter list, so admin, resourceManager and
 * requestManager are all implicit and shared by every method; a caller with all three in implicit
 * scope can write new PuService.
 */
class PuService(implicit val admin: DefaultAdmin, val resourceManager: ResourceManager, val requestManager: RequestManager) {

  val logger = Logger(getClass)

  /**
   * Implicit so that getQuiesceDetails() can be passed straight where the REST model expects
   * QuiesceDetails. The flag is true only for QUIESCED, and a null or empty description becomes
   * None.
   */
  implicit def createQuiesceDetailsFromGsQuiesceDetails(gsQuiesceDetails: org.ralrario.admin.quiesce.QuiesceDetails): QuiesceDetails = {
    QuiesceDetails(gsQuiesceDetails.getStatus() == QuiesceState.QUIESCED,
      if (gsQuiesceDetails.getDescription() != null && !gsQuiesceDetails.getDescription().isEmpty()) Some(gsQuiesceDetails.getDescription()) else None)
  }

  /**
   * Implicit conversion used by getAllDeployments, getDeployment and isSingleSpace. The cast to
   * InternalProcessingUnit is what createDeploymentTopology needs, and it throws
   * ClassCastException for any other implementation. Type and status are lower-cased, so STATEFUL
   * becomes "stateful". Space names and instance ids are sorted so the output is stable.
   */
  implicit def createRestDeploymentFromGsProcessingUnit(gsProcessingUnit: GSProcessingUnit): ProcessingUnit = {
    val internalGsProcessingUnit  = gsProcessingUnit.asInstanceOf[InternalProcessingUnit]
    new ProcessingUnit(gsProcessingUnit.getName, gsProcessingUnit.getType.toString.toLowerCase, gsProcessingUnit.getArchiveName, DeploymentServiceUtils.createDeploymentTopology(internalGsProcessingUnit), createDeploymentSLA(gsProcessingUnit),
      getSpaceNames(gsProcessingUnit), gsProcessingUnit.canDecrementInstance, gsProcessingUnit.getStatus.toString.toLowerCase(), gsProcessingUnit.getQuiesceDetails(), getProcessingUnitInstancesIds(gsProcessingUnit))
  }

  /**
   * Flattens an instance into ids only. The host comes from the instance's machine, and the
   * container id from the grid service container of the JVM it runs in. Partition and backup
   * numbers are copied as given.
   */
  implicit def puInstanceToDeploymentInstance(pui: GSProcessingUnitInstance) : ProcessingUnitInstance = {
    val id = pui.getId
    val deploymentName = pui.getName
    val hostId = pui.getMachine().getHostName
    val virtualMachine = pui.getVirtualMachine()
    val serviceContainer = virtualMachine.getGridServiceContainer()
    val containerId = serviceContainer.getId
    val partitionNum = pui.getPartition.getPartitionId
    val backupNum = pui.getBackupId
    ProcessingUnitInstance(id, deploymentName, hostId, containerId, partitionNum, backupNum)
  }

  /**
   * Instances are converted and sorted by id, so repeated calls list them in the same order.
   */
  def getDeploymentInstances(id: String): Try[List[ProcessingUnitInstance]] = {
    val pu = DeploymentServiceUtils.getGsProcessingUnitById(id, admin)
    pu match {
      case Success(pu) => Success(pu.getInstances.map(puInstanceToDeploymentInstance).sortBy(_.id).toList)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Matches instances by exact id equality on the live unit.
   */
  def getDeploymentInstance(deploymentId: String, instanceId: String): Try[ProcessingUnitInstance]  = {

    val pu = DeploymentServiceUtils.getGsProcessingUnitById(deploymentId, admin)
    pu match {
      case Success(pu) =>
        val instances: Array[GSProcessingUnitInstance] =
          pu.getInstances.filter(pui => pui.getId == instanceId)

        // The return leaves the whole method from inside the match, so no instance means an
        // IdNotFoundException. If several ids matched, only the first converted one would be kept.
        if (instances.length == 0) {
          return Failure(new IdNotFoundException("Did not find processing unit instance [" + instanceId + "]"))
        }

        Success(instances.map(puInstanceToDeploymentInstance).toList.head)
      case Failure(e) => Failure(e);
    }
  }

  /**
   * Each of the five SLA values is wrapped in Some, even when it holds the unit's default, so the
   * REST model always shows all of them.
   */
  def createDeploymentSLA(pu: GSProcessingUnit) = {
    new ProcessingUnitSLA(Some(pu.isRequiresIsolation()), Some(pu.getRequiredContainerZones().getZones().asScala.toList), Some(pu.getPrimaryZones().asScala.toList), Some(pu.getMaxInstancesPerVM()), Some(pu.getMaxInstancesPerMachine()))
  }

  /**
   * Sorted so the REST output does not depend on the order the admin API returns spaces in.
   */
  private def getSpaceNames(processingUnit: GSProcessingUnit): List[String] = {
    processingUnit.getSpaces
      .map(s => s.getName)
      .toList
      .sorted
  }

  private def getProcessingUnitInstancesIds(gsProcessingUnit: GSProcessingUnit): List[String] = {
    gsProcessingUnit.getInstances
      .map(gsProcessingUnitInstance => gsProcessingUnitInstance.getId)
      .toList
      .sorted
  }

  /**
   * Lists every unit the admin currently sees, converted and sorted by name.
   */
  def getAllDeployments: List[ProcessingUnit] = {
    admin.getProcessingUnits.getProcessingUnits
      .map(createRestDeploymentFromGsProcessingUnit)
      .sortBy(_.name).toList
  }

  /**
   * Reads undeployed-unit metadata from the driver. A null or empty result becomes an empty List,
   * so callers never receive null.
   */
  def getUndeployedPus = {
    val driver = admin.waitForDriver()
    val undeployedPus = driver.getUnDeployedPus
    if(undeployedPus == null || undeployedPus.isEmpty){
      List()
    } else {
      undeployedPus.asScala.toList.map(pu => getUndeployedPuMetaData(pu))
    }
  }

  /**
   * Converts driver metadata into the REST model. Both maps, last primary per partition and space
   * instance hosts, become lists of key/value pairs. A null or empty map leaves the list empty.
   * Getters are wrapped in Some directly, so a null getter result becomes Some(null), not None.
   */
  def getUndeployedPuMetaData(undeployedPu: com.mileren.internal.cluster.UndeployedPuMetaData): UndeployedPuMetaData = {
    var lastPrimaries = List[LastPrimary]()
    var spaceInstances = List[SpaceInstanceHost]()
    if (undeployedPu.getLastPrimaryPerPartition != null && !undeployedPu.getLastPrimaryPerPartition.isEmpty()) {
      val lastPrimariesMap = undeployedPu.getLastPrimaryPerPartition()
      val entries = lastPrimariesMap.entrySet()
      lastPrimaries = entries.asScala.toList.map(entry => LastPrimary(Some(entry.getKey), Some(entry.getValue)))
    }

    if (undeployedPu.getSpaceInstancesHosts != null && !undeployedPu.getSpaceInstancesHosts.isEmpty()) {
      val spaceInstancesMap = undeployedPu.getSpaceInstancesHosts
      val spaceEntries = spaceInstancesMap.entrySet()
      spaceInstances = spaceEntries.asScala.toList.map(entry => SpaceInstanceHost(Some(entry.getKey), Some(entry.getValue)))
    }

    UndeployedPuMetaData(Some(undeployedPu.getPuName), Some(undeployedPu.getUnDeployedAt), Some(undeployedPu.isPersistent), Some(undeployedPu.isGracefulShutdown), Some(lastPrimaries), Some(spaceInstances), Some(undeployedPu.getSchema), Some(undeployedPu.getNumOfInstances), Some(undeployedPu.getNumOfBackups))
  }

  /**
   * Undeploys a unit. In Kubernetes, units missing from the operator CRD are rejected before the
   * drain timeout is even parsed. The timeout is optional; when absent the request gets None.
   */
  def deleteDeployment(id: String, keepFile: Boolean, drainMode: String, drainTimeout: Option[String])(implicit requestInfo: RequestInfo): Try[String] = {
    val pu = DeploymentServiceUtils.getGsProcessingUnitById(id, admin)
    pu match {
      case Success(pu) => {
        if (DeploymentServiceUtils.isKubernetes && !KubernetesClientUtils.getInstance.isPuExistsInOperatorCrd(pu.getName)) {
          Failure(new UnsupportedOperationException("Undeploy is currently not supported for PUs that deployed from Helm charts"))
        }
        else{
          var timeoutInMillis:Option[Long] = None
          drainTimeout match {
            case Some(duration) => {
              // a plain number without time units is rejected
              val isInt = Try(duration.toInt).isSuccess
              if (isInt)
                // return inside the match exits deleteDeployment itself, not just the case.
                return Failure(new CouldNotPerformOperationException("Must provide time units as ms/s/m"))

              // Parse errors become Failure instead of propagating as exceptions.
              try {
                timeoutInMillis = Some(StringUtils.parseDurationAsMillis(duration))
              }
              catch {
                case e: NumberFormatException => return Failure(e)
                case e: IllegalArgumentException => return Failure(e)
              }
            }
            case None => timeoutInMillis = None
          }
          // The service passes itself to the request, so the request can call back into methods
          // such as deleteResource.
          requestManager.submit(new UndeployRequest(requestInfo, pu, keepFile, drainMode, timeoutInMillis, this))
        }
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * No lookup is done here; the id goes straight into the request, which works on driver-held data
   * for a unit that is no longer deployed.
   */
  def deleteUndeployedPuData(id: String)(implicit requestInfo: RequestInfo):Try[String] = {
    requestManager.submit(new DeleteUndeployPuDataRequest(requestInfo, admin, id))
  }

  /**
   * Unlike most methods, this runs synchronously on the driver instead of through the
   * RequestManager. Any exception becomes Failure, and the success text is built only from the
   * inputs.
   */
  def replaceUndeployedPuLeader(id: String, partitionId: Integer, instanceId: String)(implicit requestInfo: RequestInfo):Try[String] = {
    try {
      val driver = admin.waitForDriver()
      driver.setUndeployedLeader(id,partitionId,instanceId)
      Success("Sets " + instanceId + " as a leader of partition " + partitionId + " successfully")
    }
    catch{
      case e: Exception => Failure(e)
    }
  }

  /**
   * Synchronous driver call as above; validateHost is passed through untouched.
   */
  def replaceUndeployedPuInstanceIp(id: String, instanceId: String, ip: String, validateHost:Boolean)(implicit requestInfo: RequestInfo):Try[String] = {
    try {
      val driver = admin.waitForDriver()
      driver.setUndeployedInstanceIp(id,instanceId,ip,validateHost)
      Success("Sets IP of instance " + instanceId + " successfully")
    }
    catch{
      case e: Exception => Failure(e)
    }
  }

  /**
   * A lookup Failure becomes None, so the caller loses the cause and sees only absence.
   */
  def getDeployment(id: String): Option[ProcessingUnit] = {
    DeploymentServiceUtils.getGsProcessingUnitById(id, admin) match {
      case Success(pu) => Some(createRestDeploymentFromGsProcessingUnit(pu))
      case Failure(_) => None
    }
  }

  /**
   * canIncrementInstance is checked on the live unit before anything is submitted, so the request
   * is never created when the unit refuses.
   */
  def incrementPu(id: String)(implicit requestInfo: RequestInfo): Try[String] = {
    DeploymentServiceUtils.getGsProcessingUnitById(id, admin) match {
      case Success(pu) =>
        if (!pu.canIncrementInstance) {
          Failure(new UnableToChangePuInstancesNumberException("Can't increment processing unit instance [" + id + "]"));
        } else {
          requestManager.submit(new IncrementRequest(requestInfo, pu))
        }
      case Failure(e) => Failure(e);
    }
  }

  /**
   * The decrement permission is checked on the unit first; only then is the instance resolved, and
   * it must belong to that unit.
   */
  def decrementPu(puId: String, instanceId: String) (implicit requestInfo: RequestInfo): Try[String] = {
    DeploymentServiceUtils.getGsProcessingUnitById(puId, admin) match {
      case Success(pu) => {
        if (!pu.canDecrementInstance) {
          Failure(UnableToChangePuInstancesNumberException("Can't decrement processing unit instance [" + instanceId + "]"));
        } else {
          DeploymentServiceUtils.getPuInstanceById(pu, instanceId) match {
            case Success(pui) => requestManager.submit(new DecrementRequest(requestInfo, pui))
            case Failure(e) => Failure(e)
          }
        }
      }
      case Failure(e) => Failure(e);
    }
  }

  /**
   * Only STATEFUL units are accepted; any other type fails without submitting.
   */
  def quiesce(id: String, description: Option[String])(implicit requestInfo: RequestInfo): Try[String] = {
    DeploymentServiceUtils.getGsProcessingUnitById(id, admin) match {
      case Success(pu) => {
        if (pu.getType == ProcessingUnitType.STATEFUL)
          requestManager.submit(new QuiescePuRequest(requestInfo, pu, QuiesceState.QUIESCED, description))
      else
        Failure(new CouldNotPerformOperationException("Only stateful Processing Units can be quiesced"));
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * No type check here, and the description is always None.
   */
  def unquiesce(id: String)(implicit requestInfo: RequestInfo): Try[String] = {
    DeploymentServiceUtils.getGsProcessingUnitById(id, admin) match {
      case Success(pu) => {
        requestManager.submit(new QuiescePuRequest(requestInfo, pu, QuiesceState.UNQUIESCED, None))
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * A null from getProcessingUnit means the name is free. flatMap ensures a validation Failure
   * from createProcessingUnitDeployment is returned without submitting anything. create() produces
   * the config holder, whose name builds the status URL under /pus/.
   */
  def deploy(deployment: ProcessingUnitRequest)(implicit requestInfo: RequestInfo): Try[String] = {
    var pu = admin.getProcessingUnits.getProcessingUnit(deployment.name)
    if (pu == null) {
      createProcessingUnitDeployment(deployment) flatMap  { processingUnitDeployment =>
        val puConfigHolder = processingUnitDeployment.create
        val deploymentRequest = new DeployRequest(requestInfo, admin, puConfigHolder)
        deploymentRequest.statusUrl = Some("/pus/" + puConfigHolder.getName)
        deploymentRequest.description = "Deploy processing unit " + puConfigHolder.getName
        requestManager.submit(deploymentRequest)
      }
    } else {
      Failure(new CouldNotPerformOperationException("Processing unit " + deployment.name + " already exists"))
    }
  }

  /**
   * Same checks and building steps as deploy, but submits a PreDeployRequest.
   */
  def preDeploy(deployment: ProcessingUnitRequest)(implicit requestInfo: RequestInfo): Try[String] = {
    var pu = admin.getProcessingUnits.getProcessingUnit(deployment.name)
    if (pu == null) {
      createProcessingUnitDeployment(deployment) flatMap { processingUnitDeployment =>
        val puConfigHolder = processingUnitDeployment.create
        val deploymentRequest = new PreDeployRequest(requestInfo, admin, puConfigHolder)
        deploymentRequest.statusUrl = Some("/pus/" + puConfigHolder.getName)
        deploymentRequest.description = "PreDeploy processing unit " + puConfigHolder.getName
        requestManager.submit(deploymentRequest)
      }
    } else {
      Failure(new CouldNotPerformOperationException("Processing unit " + deployment.name + " already exists"))
    }
  }

  /**
   * The reverse of deploy: the unit must already exist, and is handed to a PostDeployRequest.
   */
  def postDeploy(puName: String)(implicit requestInfo: RequestInfo): Try[String] = {
    var pu = admin.getProcessingUnits.getProcessingUnit(puName)
    if (pu == null) {
      Failure(new IdNotFoundException("Processing unit " + puName + " does not exist"))
    } else {
      val deploymentRequest = new PostDeployRequest(requestInfo, admin, pu)
      deploymentRequest.statusUrl = Some("/pus/" + puName)
      deploymentRequest.description = "PostDeploy processing unit " + puName
      requestManager.submit(deploymentRequest)
    }
  }

  /**
   * Folds the resource manager's three outcomes into two: a file, or a Failure. A missing file
   * becomes IdNotFoundException.
   */
  def getDeploymentResource(name: String): Try[File] = {
    resourceManager.getDeploymentResource(name) match {
      case Success(Some(file)) => Success(file)
      case Success(None) => Failure(new IdNotFoundException("resource does not exist - " + name))
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Everything runs inside Try, so the CouldNotPerformOperationException and
   * IllegalArgumentException thrown by the checks below come back as Failure.
   */
  private def createProcessingUnitDeployment(deploymentRequest: ProcessingUnitRequest): Try[ProcessingUnitDeployment] = {
    Try {

      val deployment = {
        // Outside elastic grid and Kubernetes, the resource must end in war, jar or zip. A string
        // starting with "http" is used as a URL. Any other string must name a file the resource
        // manager holds. In elastic grid or Kubernetes, the string is passed on with no checks.
        if (!DeploymentServiceUtils.isElasticGrid && !DeploymentServiceUtils.isKubernetes) {
          validateResourceExt(deploymentRequest.resource)
          if (deploymentRequest.resource.startsWith("http")) {
            new ProcessingUnitDeployment(deploymentRequest.resource)
          } else {
            resourceManager.getDeploymentResource(deploymentRequest.resource) match {
              case Failure(x) =>
                throw new CouldNotPerformOperationException(x.getMessage)
              case Success(None) =>
                throw new CouldNotPerformOperationException("Could not find deployment file " + deploymentRequest.resource)
              case Success(Some(resource)) =>
                new ProcessingUnitDeployment(resource)
            }
          }
        }
        else{
          new ProcessingUnitDeployment(deploymentRequest.resource)
        }
      }

      val processingUnitDeployment = deployment
      processingUnitDeployment.name(deploymentRequest.name)

      def assertDefined(paramName: String, param: Option[Any]): Unit = {
        if (!param.isDefined) {
          throw new CouldNotPerformOperationException(paramName + " must be defined")
        }
      }

      def assertNotDefined(paramName: String, param: Option[Any]): Unit = {
        if (param.isDefined) {
          throw new CouldNotPerformOperationException(paramName + " must not be defined")
        }
      }

      // "instances" is checked as non-negative, so 0 passes; every other name must be above zero.
      // For example, instances=0 is accepted but partitions=0 throws.
      def assertPositiveNumber(paramName: String, param: Option[Int]): Unit = {
        if (paramName.equals("instances")){
          if (param.isDefined && param.get < 0){
            throw new CouldNotPerformOperationException(paramName + " must be a positive number")
          }
        }
        else if (param.isDefined && param.get <= 0) {
          throw new CouldNotPerformOperationException(paramName + " must be a positive number")
        }
      }

      def assertNonNegativeNumber(paramName: String, param: Option[Int]): Unit = {
        if (param.get < 0) {
          throw new CouldNotPerformOperationException(paramName + " must be a non-negative number")
        }
      }

      // Topology is checked against its schema before the deployment is configured, and the first
      // broken rule throws.
      if (deploymentRequest.topology.isDefined) {
        var topology = deploymentRequest.topology.get

        val schema = topology.schema
        val instances = topology.instances
        val partitions = topology.partitions
        val backupsPerPartition = topology.backupsPerPartition

        schema match {
          // Partitioned needs partitions above zero and must not set instances. Backups default to
          // 0, so partitions=2 with no backups gives partitioned(2, 0).
          case Some("partitioned") =>
            assertNotDefined("instances", instances)
            assertDefined("partitions", partitions)
            assertPositiveNumber("partitions", partitions)
            if (backupsPerPartition.isDefined) assertNonNegativeNumber("backupsPerPartition",backupsPerPartition)

            processingUnitDeployment.partitioned(partitions.get, backupsPerPartition.getOrElse(0));
          // Both replicated schemas need positive instances and no partition fields. The boolean
          // is true only for async_replicated.
          case Some(replicatedSchema) if replicatedSchema == "async_replicated" || replicatedSchema == "sync_replicated" =>
            assertDefined("instances", instances)
            assertPositiveNumber("instances", instances)
            assertNotDefined("partitions", partitions)
            assertNotDefined("backupsPerPartition", backupsPerPartition)

            processingUnitDeployment.replicated(replicatedSchema == "async_replicated", instances.get)
          // Any other schema string is rejected by name.
          case Some(unknownSchema) =>
            throw new CouldNotPerformOperationException("Unknown schema " + unknownSchema)
          // Without a schema, instances may be set on their own, and partition fields are not
          // allowed.
          case None =>
            if (instances.isDefined) {
              assertPositiveNumber("instances", instances)
              processingUnitDeployment.numberOfInstances(instances.get)
            }
            assertNotDefined("partitions", partitions)
            assertNotDefined("backupsPerPartition", backupsPerPartition)
        }
      }

      // SLA values are copied only when given.
      if (deploymentRequest.sla.isDefined) {
        var sla = deploymentRequest.sla.get
        if (sla.zones.isDefined) {
          sla.zones.get.foreach(processingUnitDeployment.addZone)
        }
        if (sla.primaryZones.isDefined) {
          // Each primary zone is also capped at one instance per zone.
          sla.primaryZones.get.foreach(z => {
            processingUnitDeployment.addPrimaryZone(z)
            processingUnitDeployment.maxInstancesPerZone(z,1)
          })
        }
        // Isolation defaults to false when unset.
        processingUnitDeployment.requiresIsolation(sla.requiresIsolation.getOrElse(false))
        // map is used only for its side effect; a None leaves the deployment's own limit in place.
        sla.maxInstancesPerMachine.map(processingUnitDeployment.maxInstancesPerMachine(_))
        sla.maxInstancesPerVM.map(processingUnitDeployment.maxInstancesPerVM(_))
      }

      // Context properties are copied pair by pair onto the deployment.
      if (deploymentRequest.contextProperties.isDefined) {
        deploymentRequest.contextProperties.get.foreach{ case(key, value) => processingUnitDeployment.setContextProperty(key, value) }
      }

      processingUnitDeployment
    }
  }

  def getDeploymentsResources :List[String] = resourceManager.getDeploymentsResourcesNames.toList

  /**
   * The extension check sits outside any Try, so a bad file type throws IllegalArgumentException
   * at the caller instead of returning Failure.
   */
  def addResource(fileName: String, inputStream: InputStream)(implicit requestInfo: RequestInfo): Try[String] = {
    validateResourceExt(fileName)

    // Returns the request's base URL joined with the suffix the resource manager reports for the
    // stored file.
    def addDeploymentResource(): Try[String] = {
      resourceManager.addDeploymentResource(fileName, inputStream).map(suffix => requestInfo.baseUrl + suffix)
    }

    // Replacing works as delete-then-add. A FileNotFoundException means there was no earlier copy,
    // so the add goes ahead. Any other failure, such as ResourceInUseException, stops the add.
    deleteDeploymentsResources(fileName) match {
      case Success(x) => addDeploymentResource()
      case Failure(e) => e match {
        case x: FileNotFoundException => addDeploymentResource()
        case _ => Failure(e)
      }
    }
  }

  /**
   * A resource named as the archive of a live unit is refused. Otherwise it must exist, because
   * failIfMissing is true.
   */
  def deleteDeploymentsResources(resourceName: String) : Try[Unit] ={
    findPuByArchiveName(resourceName) match {
      case None => deleteResource(resourceName, failIfMissing = true)
      case Some(pu) => Failure(ResourceInUseException(s"The resource is currently in use by processing unit", pu.getName))
    }
  }

  /**
   * Exact, case-sensitive name match. Since equals is called on resourceName, a unit with a null
   * archive name simply does not match.
   */
  def findPuByArchiveName(resourceName: String):  Option[GSProcessingUnit] = {
    admin.getProcessingUnits.getProcessingUnits.find(pu => resourceName.equals(pu.getArchiveName))
  }

  /**
   * Unlike findPuByArchiveName, this compares the resource field of the converted REST models.
   */
  def findDeploymentByResource(resource: String) : Option[ProcessingUnit] ={
    getAllDeployments.find(_.resource == resource)
  }

  /**
   * Only DATA_GATEWAY units may be removed here, and Helm-deployed ones are refused in Kubernetes.
   * Drain mode is fixed to "NONE" with no timeout.
   */
  def deletedataGateway(id: String, keepFile: Boolean)(implicit requestInfo: RequestInfo): Try[String] = {
    val pu = DeploymentServiceUtils.getGsProcessingUnitById(id, admin)
    pu match {
      case Success(pu) => {
        if (pu.getType != ProcessingUnitType.DATA_GATEWAY)
          Failure(new IdNotFoundException("The requested processing unit is not Data Gateway"))
        else if (DeploymentServiceUtils.isKubernetes && !KubernetesClientUtils.getInstance.isPuExistsInOperatorCrd(pu.getName)) {
          Failure(new UnsupportedOperationException("Undeploy is currently not supported for PUs that deployed from Helm charts"))
        }
        else{
          requestManager.submit(new UndeployRequest(requestInfo, pu, keepFile, "NONE", None, this))
        }
        }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Builds a gateway deployment from the system data gateway jar, with a fixed instance count.
   * Each unit is capped at one instance per machine.
   */
  private def createDataBridgeDeployment(name: String, instances: Int, contextProperties : Option[String]): Try[ProcessingUnitDeployment] = {
    Try {
      val processingUnitDeployment = new ProcessingUnitDeployment(SystemLocations.singleton().dataGatewayJar().toString())
      processingUnitDeployment.name(name)
      processingUnitDeployment.numberOfInstances(instances)

      // Both None and Some("") give an empty string, and then no properties are set.
      val strContextProperties:String = if(contextProperties.nonEmpty) contextProperties.getOrElse("") else ""
      if(!strContextProperties.isEmpty){
        val properties = strContextProperties.split(';')

        if(properties !=null && properties.nonEmpty){
          for (propertyPair <- properties) {
            // The limit of 2 keeps later '=' signs in the value: "a=1;b=x=y" gives a→1 and b→x=y.
            // A pair without '=' makes pairArray(1) throw, which the surrounding Try turns into
            // Failure.
            val pairArray = propertyPair.split("=", 2)
            processingUnitDeployment.setContextProperty(pairArray(0), pairArray(1))
          }
        }

      }

      processingUnitDeployment.maxInstancesPerMachine(1)
      processingUnitDeployment
    }
  }

  /**
   * Same flow as deploy: a name clash fails, a build failure is returned through flatMap, and
   * otherwise a DeployRequest is submitted.
   */
  def deployDataGateway(name: String, instances: Int, contextProperties : Option[String])(implicit requestInfo: RequestInfo): Try[String] = {
    var pu = admin.getProcessingUnits.getProcessingUnit(name)
    if (pu == null) {
      createDataBridgeDeployment(name, instances, contextProperties) flatMap  { processingUnitDeployment =>
        val puConfigHolder = processingUnitDeployment.create()
        val deploymentRequest = new DeployRequest(requestInfo, admin, puConfigHolder)
        deploymentRequest.statusUrl = Some("/pus/" + puConfigHolder.getName)
        deploymentRequest.description = "Deploy processing unit " + puConfigHolder.getName
        requestManager.submit(deploymentRequest)
      }
    } else {
      Failure(new CouldNotPerformOperationException("Processing unit " + name + " already exists"))
    }
  }

  /**
   * Only the last extension is stripped: "app.jar" becomes "app", "my.app.jar" becomes "my.app",
   * and "app" stays as is.
   */
  def deleteResource(resourceName:String, failIfMissing: Boolean): Try[Unit] = {
    val extPos = resourceName.lastIndexOf('.')
    val resourceNoExtensionName = if(extPos == -1) resourceName else resourceName.substring(0,extPos)
    logger.debug("Deleting resource [" + resourceName + "] / [" + resourceNoExtensionName + "]")
    // the resource is removed from every manager by its name without extension
    admin.getGridServiceManagers.getManagers.toList.foreach(m => {
      // A manager that throws or returns false is only logged. The loop goes on and the local
      // delete still runs.
      Try(m.deleteResource(resourceNoExtensionName)) match {
        case Failure(e) => logger.warn(s"could not delete resource $resourceName from deploy folder on host ${m.getMachine.getHostAddress}caused by: " + e)
        case Success(false) => logger.warn(s"could not delete resource $resourceName from deploy folder on host ${m.getMachine.getHostAddress}")
        case Success(true) =>
      }
    })
    // The local copy decides the result. A missing file fails only when failIfMissing is set;
    // otherwise it succeeds with Unit.
    resourceManager.getDeploymentResource(resourceName) match {
      case Success(Some(file)) => resourceManager.removeDeploymentResource(resourceName)
      case Success(None) => if (failIfMissing) Failure(new FileNotFoundException("resource does not exist - " + resourceName)) else Success(Unit)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Throws instead of returning a value; createProcessingUnitDeployment relies on its Try to catch
   * this, while addResource lets it reach the caller.
   */
  private def validateResourceExt(resource:String): Unit = {

    val isValidExtension : Boolean = validateExtension(resource,List("war", "jar", "zip"))

    if(! isValidExtension) {
      if (logger.isDebugEnabled) {
        logger.debug("PU deployment failed, resource filetype is not supported. " + resource)
      }
      throw new IllegalArgumentException("attempted to deploy a pu with an unsupported file type")
    }
  }

  /**
   * The match uses endsWith on the bare extension and is case-sensitive, so "app.JAR" is refused.
   */
  private def validateExtension(resource:String, extensions : List[String]) : Boolean ={
    extensions.foldLeft(false)((acc, ext) => acc || resource.endsWith(ext))
  }

  /**
   * The instance is resolved within the named unit before any relocation is submitted.
   */
  def relocatePuInstance(puId: String, instanceId: String, containerId: Option[String])(implicit requestInfo: RequestInfo):Try[String] = {
    DeploymentServiceUtils.getProcessingUnitInstance(puId, instanceId, admin) match {
      case Success(pui) => submitRelocatePuInstance(pui, containerId)
      case Failure(e) => Failure(e)
    }
  }

  private def submitRelocatePuInstance(pui: GSProcessingUnitInstance, containerId: Option[String])(implicit requestInfo: RequestInfo) : Try[String] = {
    // None lets the request pick the target. Some id must match a container the admin currently
    // lists, or the call fails with IdNotFoundException.
    containerId match {
      case None => requestManager.submit(new RelocateRequest(requestInfo, pui, None))
      case Some(gscId) =>
        val gscOption = admin.getGridServiceContainers.getContainers.find(gsc => gsc.getId.equals(gscId))
        if (gscOption.isDefined) {
          requestManager.submit(new RelocateRequest(requestInfo, pui, Some(gscOption.get)))
        } else {
          Failure(new IdNotFoundException("Tried to relocate processing unit [" + pui.getId() + "], but could not find container with id [" + gscId + "]"))
        }
    }
  }

  /**
   * Conditions are checked in order and the first hit wins. A unit that can decrement gets the
   * stateless message. The cluster must report a ZooKeeper connection string. Helm-deployed units
   * are refused in Kubernetes, and a single space cannot scale out.
   */
  def processingUnitScaleH(id: String, target : Int, memory : Option[String], cpu : Option[String])(implicit requestInfo: RequestInfo) : Try[String] = {
    val pu = DeploymentServiceUtils.getGsProcessingUnitById(id, admin)
    pu match {
      case Success(pu) =>
        if(pu.canDecrementInstance()){
          Failure(new UnsupportedOperationException("scale stateless is not supported"))
        }
        else if(admin.getManagerClusterInfo.getZookeeperConnectionString== null){
          Failure(new UnsupportedOperationException("No zookeeper found in cluster, scale not supported"))
        }
        else if(DeploymentServiceUtils.isKubernetes && !KubernetesClientUtils.getInstance.isPuExistsInOperatorCrd(pu.getName)){
          Failure(new UnsupportedOperationException("Scale In/Out is currently not supported for PUs that deployed from Helm charts"))
        }
        else if(isSingleSpace(pu)){
          Failure(new UnsupportedOperationException("Scale in/out is not supported for single space"))
        }
        else{
          requestManager.submit(new ScaleHorizontalRequest(requestInfo, pu, target, memory, cpu))
        }
      case Failure(e) => Failure(e)
    }
  }

  def processingUnitVerticalScale(puName: String, partitionIds : Option[List[String]], memory : Option[String], cpu : Option[String], timeout : Option[String])
                                 (implicit requestInfo: RequestInfo): Try[String]  = {
    // At least one of memory and cpu is required, and this is checked before any lookup.
    if(memory.isEmpty && cpu.isEmpty){
      return Failure(new CouldNotPerformOperationException("Resources for scaling were not provided"))
    }

    // Stays empty when no partitions are given. Otherwise ids must be integers, e.g. ["1","x"]
    // fails as non-numeric.
    var partitionIdsNumbers : List[Integer] = List()
    if(partitionIds.isDefined) {
      try {
        partitionIdsNumbers = partitionIds.get.map(id => Integer.valueOf(id))
      }
      catch {
        case _: NumberFormatException => {
          return Failure(new CouldNotPerformOperationException("Partitions IDs have to be numeric"))
        }
      }
    }

    val pu = DeploymentServiceUtils.getGsProcessingUnitById(puName, admin)
    pu match {
      case Success(pu) => {
        // Goes on in service grid, or in any environment where the unit is not a single stateful
        // space.
        if((DeploymentServiceUtils.isServiceGrid || !isSingleSpace(pu))){
          // Elastic grid and operator-managed Kubernetes units take the ScaleVerticalRequest path
          // with a timeout in milliseconds.
          if(DeploymentServiceUtils.isElasticGrid || (DeploymentServiceUtils.isKubernetes && KubernetesClientUtils.getInstance.isPuExistsInOperatorCrd(puName))){
            // Same duration rules as deleteDeployment; a missing timeout uses the default
            // constant.
            val timeoutInMillis:Long = if(timeout.isDefined) {

              // a plain number without time units is rejected
              val isInt = Try(timeout.get.toInt).isSuccess
              if (isInt) {
                return Failure(new CouldNotPerformOperationException("Must provide time units as ms/s/m"))
              }
              var durationAsLong: Long = 0
              try {
                durationAsLong = StringUtils.parseDurationAsMillis(timeout.get)
              }
              catch {
                case e: NumberFormatException => return Failure(e)
                case e: IllegalArgumentException => return Failure(e)
              }
              durationAsLong
            } else {
              Constants.TIMEOUT_FOR_VERTICAL_SCALE_OPERATION_DEFAULT
            }

            requestManager.submit(new ScaleVerticalRequest(requestInfo, pu, partitionIdsNumbers, memory, cpu, timeoutInMillis))
          }
          else if(DeploymentServiceUtils.isKubernetes){
            var finalPartitionIds = DeploymentServiceUtils.validateAndCalculatePartitionsForScale(puName, partitionIdsNumbers, admin)
            finalPartitionIds match {
              case Failure(e) => Failure(e)
              case Success(partitionIds) => {
                var space: Space = null
                val partitionIdsAsString = partitionIds.map(id => id.toString())
                val statefulSetList = KubernetesUtils.getInstance().getStatefulSetsFromPartitionIds(puName, partitionIdsAsString.asJava)
                // Stateful units need readiness probes on every selected stateful set, and they
                // pass their space to the request. Stateless units pass a null space.
                if (ProcessingUnitType.STATEFUL == pu.getType) {
                  val areStatefulSetsWithReadinessProbe = KubernetesUtils.getInstance().checkStatefulSetsAreWithReadinessProbe(statefulSetList)
                  if (!areStatefulSetsWithReadinessProbe) {
                    return Failure(new CouldNotPerformOperationException("ReadinessProbe must be enabled"))
                  }
                  space = pu.getSpace
                }
                requestManager.submit(new ProcessingUnitVerticalScaleRequest(requestInfo, puName, statefulSetList, memory.orNull, cpu.orNull, space))
              }
            }
          }
          else{
            Failure(new CouldNotPerformOperationException("Applicable only in ElasticGrid and Kubernetes environment"))
        }
      }
        else{
          Failure(new CouldNotPerformOperationException("Scale up/down is not supported for single space"))
        }
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Builds the full REST model only to read its topology instances. The result is true only for a
   * STATEFUL unit with exactly one instance; no instance count gives false.
   */
  private def isSingleSpace(pu: GSProcessingUnit): Boolean = {
    val puModel = createRestDeploymentFromGsProcessingUnit(pu)
    puModel.topology.instances match {
      case Some(instances: Int) => instances == 1 && ProcessingUnitType.STATEFUL == pu.getType
      case None => false
    }
  }

  /**
   * Sets the level through the unit object; any exception it throws becomes Failure.
   */
  def setLogLevel(id: String, log: String, level: String): Try[String] = {
    val pu = DeploymentServiceUtils.getGsProcessingUnitById(id, admin)
    pu match {
      case Failure(exception) => Failure(exception)
      case Success(pu) => {
        try {
          pu.setLogLevel(log, level)
          Success("success")
        } catch {
          case ex: Exception => Failure(ex)
        }
      }
    }
  }

  /**
   * Sets the level through each matching instance's virtual machine, not through the unit. An
   * unknown instance id gives IdNotFoundException.
   */
  def setLogLevelByPuInstance(id: String, instanceId: String, log: String, level: String): Try[String] = {
    val pu = DeploymentServiceUtils.getGsProcessingUnitById(id, admin)
    pu match {
      case Failure(exception) => Failure(exception)
      case Success(pu) => {
        val instances: Array[GSProcessingUnitInstance] =
          pu.getInstances.filter(pui => pui.getId == instanceId)
        if (instances.length == 0) {
          Failure(new IdNotFoundException("Did not find processing unit instance [" + instanceId + "]"))
        }else{
          instances.foreach(element => element.getVirtualMachine.setLogLevel(log,level))
          Success("success")
        }
      }
    }
  }
}
