/*
 * Turns the admin API's view of deployed spaces into REST model objects and submits demote and
 * deploy operations as requests. Spaces are looked up by exact name through getGsSpaceById, and
 * the Try-returning helpers wrap a missing space or instance in IdNotFoundException so callers can
 * chain lookups and pass the failure on unchanged. The implicit conversions in this class are
 * applied automatically wherever a method's declared result type differs from what the admin call
 * returns. Demote and deploy only build a request and hand it to requestManager, returning
 * whatever submit returns.
 */
package com.mileren.manager.rest.service

import com.mileren.admin.demote.DemoteFailedException
import com.mileren.cluster.activeelection.SpaceMode
import com.mileren.internal.utils.StringUtils
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.service.requests.{DemoteSpaceRequest, DeployRequest}
import com.mileren.manager.rest.util.DeploymentServiceUtils
import com.mileren.manager.rest.util.RestAdmin
import com.mileren.manager.rest.QueryExecutor
import com.j_spaces.core.filters.ReplicationStatistics.OutgoingReplication
import org.ralrario.admin.gsc.GridServiceContainer
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.internal.pu.InternalProcessingUnit
import org.ralrario.admin.space.SpaceDeployment
import org.ralrario.admin.space.SpaceInstance
import org.ralrario.admin.space.SpaceInstanceRuntimeDetails
import org.ralrario.admin.space.SpaceInstanceStatistics
import org.ralrario.admin.space.SpaceRuntimeDetails
import org.ralrario.admin.space.SpaceStatistics
import org.ralrario.admin.vm.VirtualMachine
import scala.collection.convert.decorateAll._
import scala.util.{Try, Success, Failure}
import org.ralrario.admin.space.Space
import org.ralrario.core.GigaSpace

/**
 * Both constructor parameters are implicit; admin serves every lookup and is passed into
 * DeployRequest, while requestManager receives the demote and deploy requests.
 */
class SpaceService(implicit val admin: DefaultAdmin, val requestManager: RequestManager) {

  /**
   * Used by demote when no maxSuspendTime is given; it is in the same unit as the parsed value,
   * milliseconds, so 15000 is 15 seconds.
   */
  val DEFAULT_MAX_SUSPEND_TIME: Long = 15000

  /**
   * When a processing unit hosts the space, the topology and processingUnitName come from that
   * unit; otherwise the topology is derived from the space itself and the name is "n/a". Instance
   * ids are sorted in both branches.
   */
  implicit def createRestSpaceFromGsSpace(gsSpace: Space): com.mileren.manager.rest.model.Space = {
    val gsProcessingUnit = getGsProcessingUnit(gsSpace)

    if (gsProcessingUnit == None) {
      val deploymentTopology = DeploymentServiceUtils.createDeploymentTopology(gsSpace)
      com.mileren.manager.rest.model.Space(
        name = gsSpace.getName(),
        processingUnitName = "n/a",
        topology = deploymentTopology,
        instancesIds = getSpaceInstancesIds(gsSpace))

    } else {
      // Calling get here cannot fail, because this branch is reached only when the lookup returned
      // Some.
      val deploymentTopology = gsProcessingUnit.map { pu => DeploymentServiceUtils.createDeploymentTopology(pu) }.get
      val processingUnitName = gsProcessingUnit.get.getName

      com.mileren.manager.rest.model.Space(
        name = gsSpace.getName(),
        processingUnitName = processingUnitName,
        topology = deploymentTopology,
        instancesIds = getSpaceInstancesIds(gsSpace))
    }
  }

  /**
   * Ids are sorted as strings, not numerically, so "p_10" comes before "p_2".
   */
  private def getSpaceInstancesIds(gsSpace: Space): List[String] =
    (for (gsSpaceInstance <- gsSpace.getInstances) yield gsSpaceInstance.getId).toList.sorted

  /**
   * Yields None when no space has this name.
   */
  def getSpace(id: String): Option[com.mileren.manager.rest.model.Space] = for (gsSpace <- getGsSpaceById(id))
    yield createRestSpaceFromGsSpace(gsSpace)

  /**
   * The Try form lets callers chain an instance lookup and pass a not-found failure straight
   * through.
   */
  private def tryFindGsSpaceById(id: String): Try[Space] = {
    getGsSpaceById(id) match {
      case Some(space) => Success(space)
      case None => Failure(new IdNotFoundException(s"Did not find space [$id]"))
    }
  }

  /**
   * Matching is by exact name, and the first match wins.
   */
  private def getGsSpaceById(id: String): Option[Space] =
    admin.getSpaces.getSpaces.find(_.getName() == id)

  def getGsProcessingUnit(gsSpace: Space): Option[InternalProcessingUnit] = {

    val gsProcessingUnits = admin.getProcessingUnits().getProcessingUnits()
    // The null check skips processing units that host no space; the result is the first unit whose
    // space equals the given one, or None.
    gsProcessingUnits.find(pu => pu.getSpace != null && pu.getSpace == gsSpace).asInstanceOf[Option[InternalProcessingUnit]]

  }

  /**
   * The result is ordered by space name, not by the order the admin returns.
   */
  def getAllSpaces: List[com.mileren.manager.rest.model.Space] =
    admin.getSpaces.getSpaces.map(gsSpace => createRestSpaceFromGsSpace(gsSpace)).sortBy(_.name).toList

  /**
   * Yields None for an unknown space; otherwise each instance is converted by
   * gigaInstance2Instance and the list is sorted by instance id.
   */
  def getDeploymentsSpacesInstances(id: String): Option[List[com.mileren.manager.rest.model.SpaceInstance]] =
    for (x <- getGsSpaceById(id))
      yield (for (instance <- x.getInstances)
        yield gigaInstance2Instance(instance)).sortBy(_.id).toList

  /**
   * Mode and suspend type are carried as their enum names, and partition and backup numbers are
   * copied as the admin reports them.
   */
  implicit def gigaInstance2Instance(instance: SpaceInstance): com.mileren.manager.rest.model.SpaceInstance = {

    val id = instance.getId()
    val mode = instance.getMode().name()
    val partitionNum = instance.getPartition.getPartitionId
    val backupNum = instance.getBackupId
    val hostId = instance.getMachine.getHostName()
    val virtualMachine: VirtualMachine = instance.getVirtualMachine
    val serviceContainer: GridServiceContainer = virtualMachine.getGridServiceContainer
    // An instance whose virtual machine has no grid service container reports "n/a" as its
    // container id.
    val containerId = if (serviceContainer == null) "n/a" else serviceContainer.getId
    val suspendInfo = SuspendInfo(instance.getSuspendInfo().getSuspendType().name())

    com.mileren.manager.rest.model.SpaceInstance(
      id = id,
      mode = mode,
      partitionId = partitionNum,
      backupId = backupNum,
      hostId = hostId,
      containerId = containerId,
      suspendInfo = suspendInfo)
  }

  /**
   * Demotes one primary instance: the optional duration is parsed first, then the space and
   * instance are resolved, and only then is a request submitted.
   */
  def demote(id: String, instanceId: String, maxSuspendTime: Option[String])(implicit requestInfo: RequestInfo): Try[String] = {
    var suspendTime: Long = DEFAULT_MAX_SUSPEND_TIME
    // An absent parameter keeps the default; a present one that fails to parse ends the method
    // early with a Failure naming the raw text, and nothing is submitted.
    if (maxSuspendTime.nonEmpty) {
      try {
        suspendTime = StringUtils.parseDurationAsMillis(maxSuspendTime.get)
      } catch {
        case illegalArgumentException: IllegalArgumentException =>
          return Failure(new IllegalArgumentException(s"maxSuspendTime parameter ${maxSuspendTime.get} could not be parsed to a duration"))
        case numberFormatException: NumberFormatException =>
          return Failure(new NumberFormatException(s"maxSuspendTime parameter ${maxSuspendTime.get} could not be parsed to a duration"))
        // Any other exception from parsing is returned as it is, without a new message.
        case exception: Exception =>
          return Failure(exception)
      }
    }
    val space = tryFindGsSpaceById(id)
    // A missing space short-circuits here, so the instance lookup never runs.
    val instance = space match {
      case Success(s) => tryFindSpaceInstance(s, instanceId)
      case Failure(t) => Failure(t)
    }
    instance match {
      case Success(spaceInstance) =>
        // Only PRIMARY instances lead to a request; a backup or an undetermined mode returns
        // DemoteFailedException without contacting the request manager.
        spaceInstance.getMode match {
          case SpaceMode.PRIMARY =>
            val request = new DemoteSpaceRequest(requestInfo, spaceInstance, suspendTime)
            // The description is set before submit so the stored request carries it.
            request.description = s"Demote space instance $instanceId"
            requestManager.submit(request)
          case SpaceMode.BACKUP => Failure(new DemoteFailedException(s"The space instance $instanceId is backup and cannot be demoted"))
          case SpaceMode.NONE => Failure(new DemoteFailedException(s"The space instance $instanceId mode is undetermined and it cannot be demoted"))
        }
      case Failure(t) => Failure(t)
    }
  }

  private def tryFindSpaceInstance(space: Space, instanceId: String): Try[SpaceInstance] = {
    // The instance id must match exactly, case included.
    space.getInstances.find(_.getId.equals(instanceId)) match {
      case Some(spaceInstance) => Success(spaceInstance)
      case None => Failure(new IdNotFoundException(s"Did not find space instance id [$instanceId] with space [${space.getName}]"))
    }
  }

  def getSpaceInstanceRuntimeDetails(id: String, instanceId: String): Try[SpaceInstanceTypesStatistics] = {
    tryFindGsSpaceById(id) match {
      // The instance's runtime details are turned into SpaceInstanceTypesStatistics by the
      // implicit conversion declared below.
      case Success(space) => tryFindSpaceInstance(space, instanceId).map(x => x.getRuntimeDetails)
      case Failure(t) => Failure(t)
    }
  }

  /**
   * Adds one entry per class name the instance reports; a class missing from either count map gets
   * 0 for that count.
   */
  implicit def javaSpaceInstanceRuntimeDetailsToRestSpaceInstanceRuntimeDetails(runtimeDetails: SpaceInstanceRuntimeDetails):
  SpaceInstanceTypesStatistics = {
    val result = SpaceInstanceTypesStatistics()

    for (className <- runtimeDetails.getClassNames()) {
      result.put(className, createSpaceTypeStatistics(
        runtimeDetails.getCountPerClassName().get(className),
        runtimeDetails.getNotifyTemplateCountPerClassName().get(className)))
    }
    result
  }

  // Missing counts (null) are reported as 0
  private def createSpaceTypeStatistics(countPerClass: Integer, notifyTemplateCount: Integer): SpaceTypeStatistics =
    SpaceTypeStatistics(
      entries = if (countPerClass != null) countPerClass else 0,
      notifyTemplates = if (notifyTemplateCount != null) notifyTemplateCount else 0)

  /**
   * Copies each counter and per-second rate one to one; nothing is computed here.
   */
  implicit def javaSpaceInstanceStatsToRestSpaceInstanceStats(javaSpaceInstaceStats: SpaceInstanceStatistics):
  SpaceInstanceOperationsStatistics =
    SpaceInstanceOperationsStatistics(
      adminTimestamp = javaSpaceInstaceStats.getAdminTimestamp(),
      timestamp = javaSpaceInstaceStats.getTimestamp(),
      writeCount = javaSpaceInstaceStats.getWriteCount(),
      writePerSecond = javaSpaceInstaceStats.getWritePerSecond(),
      readCount = javaSpaceInstaceStats.getReadCount(),
      readPerSecond = javaSpaceInstaceStats.getReadPerSecond(),
      takeCount = javaSpaceInstaceStats.getTakeCount(),
      takePerSecond = javaSpaceInstaceStats.getTakePerSecond(),
      updateCount = javaSpaceInstaceStats.getUpdateCount(),
      updatePerSecond = javaSpaceInstaceStats.getUpdatePerSecond(),
      changeCount = javaSpaceInstaceStats.getChangeCount(),
      changePerSecond = javaSpaceInstaceStats.getChangePerSecond(),
      notifyRegistrationCount = javaSpaceInstaceStats.getNotifyRegistrationCount(),
      notifyRegistrationPerSecond = javaSpaceInstaceStats.getNotifyRegistrationPerSecond(),
      notifyTriggerCount = javaSpaceInstaceStats.getNotifyTriggerCount(),
      notifyTriggerPerSecond = javaSpaceInstaceStats.getNotifyTriggerPerSecond(),
      notifyAckCount = javaSpaceInstaceStats.getNotifyAckCount(),
      notifyAckPerSecond = javaSpaceInstaceStats.getNotifyAckPerSecond(),
      executeCount = javaSpaceInstaceStats.getExecuteCount(),
      executesPerSecond = javaSpaceInstaceStats.getExecutePerSecond(),
      objectCount = javaSpaceInstaceStats.getObjectCount(),
      notifyTemplateCount = javaSpaceInstaceStats.getNotifyTemplateCount(),
      activeConnectionCount = javaSpaceInstaceStats.getActiveConnectionCount(),
      activeTransactionCount = javaSpaceInstaceStats.getActiveTransactionCount())

  def getDeploymentsSpacesInstanceStatistics(id: String, instanceId: String): Try[SpaceInstanceOperationsStatistics] = {
    tryFindGsSpaceById(id) match {
      // The instance statistics are converted by javaSpaceInstanceStatsToRestSpaceInstanceStats.
      case Success(space) => tryFindSpaceInstance(space, instanceId).map(x => x.getStatistics())
      case Failure(t) => Failure(t)
    }
  }

  /**
   * Same per-class build as the instance version, but over the whole space's runtime details.
   */
  implicit def javaSpaceRuntimeDetailsToRestSpaceRuntimeDetails(runtimeDetails: SpaceRuntimeDetails): com.mileren.manager.rest.model.SpaceTypesStatistics = {
    val result = SpaceTypesStatistics()

    for (className <- runtimeDetails.getClassNames()) {
      result.put(className, createSpaceTypeStatistics(
        runtimeDetails.getCountPerClassName().get(className),
        runtimeDetails.getNotifyTemplateCountPerClassName().get(className)))
    }
    result
  }

  def getSpaceRuntimeDetails(id: String): Try[com.mileren.manager.rest.model.SpaceTypesStatistics] = {
    tryFindGsSpaceById(id) match {
      // Wrapping in Success is what triggers the implicit conversion to SpaceTypesStatistics.
      case Success(space) => Success(space.getRuntimeDetails)
      case Failure(t) => Failure(t)
    }
  }

  /**
   * Field-by-field copy of space statistics; unlike the instance version it includes size and has
   * no admin timestamp.
   */
  implicit def gigaSpaceStatistics2SpaceStatistics(s: SpaceStatistics): SpaceOperationsStatistics =
    SpaceOperationsStatistics(
      size = s.getSize(),
      timestamp = s.getTimestamp(),
      writeCount = s.getWriteCount(),
      writePerSecond = s.getWritePerSecond(),
      readCount = s.getReadCount(),
      readPerSecond = s.getReadPerSecond(),
      takeCount = s.getTakeCount(),
      takePerSecond = s.getTakePerSecond(),
      updateCount = s.getUpdateCount(),
      updatePerSecond = s.getUpdatePerSecond(),
      changeCount = s.getChangeCount(),
      changePerSecond = s.getChangePerSecond(),
      notifyRegistrationCount = s.getNotifyRegistrationCount(),
      notifyRegistrationPerSecond = s.getNotifyRegistrationPerSecond(),
      notifyTriggerCount = s.getNotifyTriggerCount(),
      notifyTriggerPerSecond = s.getNotifyTriggerPerSecond(),
      notifyAckCount = s.getNotifyAckCount(),
      notifyAckPerSecond = s.getNotifyAckPerSecond(),
      executeCount = s.getExecuteCount(),
      executesPerSecond = s.getExecutePerSecond(),
      objectCount = s.getObjectCount(),
      notifyTemplateCount = s.getNotifyTemplateCount(),
      activeConnectionCount = s.getActiveConnectionCount(),
      activeTransactionCount = s.getActiveTransactionCount())

  def getDeploymentsSpacesIdStatistics(id: String): Option[SpaceOperationsStatistics] = for (space <- getGsSpaceById(id))
    yield space.getPrimariesStatistics()

  /**
   * Deploys with no context properties by delegating to the full overload.
   */
  def deploySpace(name: String, partitions: Int, backups: Boolean, requiresIsolation: Boolean)(implicit requestInfo: RequestInfo): Try[String] = {
    deploySpace(name, partitions, backups, requiresIsolation, None)(requestInfo)
  }

  def deploySpace(name: String, partitions: Int, backups: Boolean, requiresIsolation: Boolean, contextProperties: Option[String])
                 (implicit requestInfo: RequestInfo): Try[String] = {
    val spaceDeployment = new SpaceDeployment(name).requiresIsolation(requiresIsolation)
    // With partitions above 0 the space is partitioned with one backup per partition or none; for
    // example 2 partitions with backups gives partitioned(2, 1). Zero or negative leaves the
    // deployment's default topology.
    if (partitions > 0) {
      val backupsPerPartition = if (backups) 1 else 0
      spaceDeployment.partitioned(partitions, backupsPerPartition)
    }

    // An absent parameter becomes the empty string, which skips property parsing.
    val strContextProperties = if (contextProperties.nonEmpty) contextProperties.getOrElse("") else ""

    // Context properties come as "key=value" pairs separated by ';'
    if (!strContextProperties.isEmpty) {
      val properties = strContextProperties.split(';')
      if (properties != null && properties.nonEmpty) {
        properties.foreach{ propertyPair =>
          // Each pair must contain '='. The key is the text before the first '=' and the value is
          // the rest; for example, "a=1;b=2" sets a to 1 and b to 2.
          val pairArray = propertyPair.split("=", 2)
          // A segment without '=' ends deploySpace before any deployment is created or submitted;
          // an empty segment in the middle, as in "a=1;;b=2", fails too, while a trailing ';' does
          // not, since split drops trailing empty strings.
          if (pairArray.length < 2) {
            return Failure(new IllegalArgumentException(s"Context property [$propertyPair] is not a key=value pair"))
          }
          spaceDeployment.setContextProperty(pairArray(0), pairArray(1))
        }
      }
    }

    // create() runs only after every context property has been set on the deployment.
    val request = new DeployRequest(requestInfo, admin, spaceDeployment.create())
    // The status link is the space path built from the requested name.
    request.statusUrl = Some(s"/spaces/$name")
    request.description = s"Deploy space $name"
    // With partitions the description grows, for example "Deploy space s with 2 partitions and
    // backups".
    if (partitions > 0) {
      val backupsDesc = if (backups) "backups" else "without backups"
      request.description = request.description + s" with $partitions partitions and $backupsDesc"
    }
    requestManager.submit(request)
  }

  def getDeploymentsSpacesInstanceReplicationStatistics(id: String, instanceId: String): Try[SpaceInstanceReplicationStatistics] = {
    tryFindGsSpaceById(id) match {
      // Only the outgoing side of replication is reported; it is converted by the conversion
      // declared below.
      case Success(space) => tryFindSpaceInstance(space, instanceId).map(x =>
        x.getStatistics().getReplicationStatistics().getOutgoingReplication())
      case Failure(t) => Failure(t)
    }
  }

  /**
   * Copies the redo log counters and builds the per-target channel map from the same outgoing
   * replication object.
   */
  implicit def gigaReplicationStatistics2SpaceInstanceReplicationStatistics(s: OutgoingReplication): SpaceInstanceReplicationStatistics = {
    SpaceInstanceReplicationStatistics(
      lastKeyInRedoLog = s.getLastKeyInRedoLog(),
      firstKeyInRedoLog = s.getFirstKeyInRedoLog(),
      lastConfirmedKey = s.getLastConfirmedKey(),
      redoLogSize = s.getRedoLogSize(),
      memoryPacketsCount = s.getRedoLogMemoryPacketCount(),
      externalStoragePacketsCount = s.getRedoLogExternalStoragePacketCount(),
      externalStorageSpaceUsed = s.getRedoLogExternalStorageSpaceUsed(),
      channels = createReplicationChannel(s))
  }

  /**
   * Each channel is keyed by its target member name; its weight is looked up from the outgoing
   * replication's target info for that same target, and state, mode and operating mode are stored
   * as strings.
   */
  private def createReplicationChannel(s: OutgoingReplication): ReplicationChannels = {
    val channels: ReplicationChannels = new ReplicationChannels()
    s.getChannels().asScala.foreach { c =>
      channels.put(c.getTargetMemberName,
        new ReplicationChannelStatistics(
          c.getLastKeyToReplicate(),
          c.getLastConfirmedKeyFromTarget(),
          c.getChannelState().toString(),
          c.getReplicationMode().toString(),
          c.getSendPacketsPerSecond(),
          c.getNumberOfReplicatedPackets(),
          c.getInconsistencyReason(),
          c.getSentBytes(),
          c.getReceivedBytes(),
          c.getSendBytesPerSecond(),
          c.getReceiveBytesPerSecond(),
          c.getSendBytesPerPacket(),
          c.getRedologRetainedSize(),
          s.getReplicationTargetInfo(c.getTargetMemberName()).getWeight(),
          c.getOperatingMode().toString()))
    }
    channels
  }

  /**
   * Defaults apply when options are absent: an empty filter, no columns and at most 10 results.
   */
  def querySpace(id: String, instanceId: Option[String], typeName: String, filter: Option[String], columns: Option[List[String]],
                 maxResults: Option[Int], user: String, credentials: String ): Try[SpaceQueryResult] = {

    // QueryExecutor needs a RestAdmin, so the implicit admin is cast; if it is not one, the cast
    // throws ClassCastException.
    val restAdmin: RestAdmin = admin.asInstanceOf[RestAdmin]
    tryFindSpace(id, instanceId) match {
      case Success(space) => Success(QueryExecutor.query(restAdmin, space, typeName, filter.getOrElse(""), columns.getOrElse(List()).asJava, maxResults.getOrElse(10), user, credentials))
      case Failure(t) => Failure(t)
    }
  }

  /**
   * Without an instance id the whole space's GigaSpace is returned; with one, that instance's
   * GigaSpace is returned, and an unknown instance gives IdNotFoundException.
   */
  def tryFindSpace(id: String, instanceId: Option[String]): Try[GigaSpace] = {
    val maybeSpace = tryFindGsSpaceById(id)
    maybeSpace match {
      case Success(space) =>
        if (instanceId.isEmpty) Success(space.getGigaSpace)
        else tryFindSpaceInstance(space, instanceId.get) match {
          case Success(spaceInstance) => Success(spaceInstance.getGigaSpace)
          case Failure(t) => Failure(t)
        }
      case Failure(t) => Failure(t)
    }
  }

  /**
   * Yields None for an unknown space, else the instance ids sorted as strings.
   */
  def getDeploymentsSpacesIdInstances(id: String): Option[List[String]] = {
    for (gsSpace <- getGsSpaceById(id))
      yield getSpaceInstancesIds(gsSpace)
  }

}
