/*
 * Answers REST queries about a running grid by reading the live admin model (spaces, processing
 * units, containers, machines, virtual machines) and reshaping it into REST model objects. Lookups
 * by id return a Try that fails with IdNotFoundException when nothing matches, and utilization
 * figures come from each component's last statistics snapshot, with unavailable snapshots mapped
 * to None, zero or "n/a". calculatePartitionState is the core of availability reporting: both
 * per-instance utilization and per-deployment summaries call it and count its results. The
 * remaining methods fetch logs and heap reports, generate or deploy a stateful service blueprint,
 * stream zip files to the HTTP response, and read Kubernetes stateful sets.
 */
package com.mileren.manager.rest.service

import com.mileren.`admin`.quiesce.QuiesceState
import com.mileren.cluster.activeelection.SpaceMode
import com.mileren.internal.dump.HeapReport
import com.mileren.internal.io.BootIOUtils
import com.mileren.internal.metadata.ITypeDesc
import com.mileren.internal.server.space.ZookeeperTopologyHandler
import com.mileren.internal.server.space.tiered_storage.TieredStorageTableConfig
import com.mileren.log.LogEntryMatchers
import com.mileren.manager.rest.model._
import com.mileren.manager.blueprints.ProcessingUnitGenerator
import com.mileren.manager.rest.ExpressionQueryExecutor
import com.mileren.manager.rest.kubernetes.KubernetesUtils
import com.mileren.manager.rest.model.Space
import com.mileren.manager.rest.requests.RequestManager
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.util.ServicesDumpUtils.download
import com.mileren.manager.rest.util.{DeploymentServiceUtils, RestAdmin, YamlJson}
import com.mileren.metadata.StorageType
import com.mileren.server.space.suspend.SuspendType
import com.mileren.start.SystemLocations
import grizzled.slf4j.Logger
import io.kubernetes.client.custom.Quantity
import io.kubernetes.client.openapi.models.V1StatefulSet
import org.json4s.{DefaultFormats, Formats}
import org.json4s.jackson.Serialization.write
import org.ralrario.admin.gsc.GridServiceContainer
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.internal.dump.InternalDumpResult
import org.ralrario.admin.internal.os.InternalOperatingSystem
import org.ralrario.admin.internal.pu.InternalProcessingUnit
import org.ralrario.admin.internal.space.{InternalSpace, InternalSpaceInstance}
import org.ralrario.admin.internal.utils.ContainerUtils
import org.ralrario.admin.internal.vm.InternalVirtualMachine
import org.ralrario.admin.machine.Machine
import org.ralrario.admin.pu.{ProcessingUnitInstance, ProcessingUnitPartition, ProcessingUnitType}
import org.ralrario.admin.space.SpaceInstance
import org.ralrario.admin.vm.{VirtualMachine, VirtualMachineStatistics}
import org.ralrario.core.GigaSpace

import java.io.File
import java.sql.SQLException
import java.text.DecimalFormat
import java.time.Duration
import java.util.{HashMap => JHashMap, HashSet => JHashSet, List => JList, Map => JMap}
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.io.Source
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

/**
 * The implicit admin is the only source of runtime data here. Several methods cast it to RestAdmin
 * or its parts to internal types, so those calls throw ClassCastException if the admin is not of
 * that kind.
 */
class InternalService(implicit val admin: DefaultAdmin, val resourceManager: ResourceManager, val requestManager: RequestManager) {
  val logger = Logger(getClass)
  /**
   * How many trailing log entries getGridServiceLog asks a component for.
   */
  val LAST_FETCH_ROWS_NUMBER = 3000

  /**
   * Renders at most one decimal with no trailing zeros, so 45.67 becomes "45.7" and 3.0 becomes
   * "3".
   */
  val decimalFormatterWithOneDigitAfterFloatingPoint = new DecimalFormat("#.#")
  /**
   * Renders at most two decimals, so 0.126 becomes "0.13" and 4.0 becomes "4".
   */
  val decimalFormatterWithTwoDigitAfterFloatingPoint = new DecimalFormat("#.##")
  /**
   * Placeholder used when a space has no processing unit, an instance has no container, or
   * statistics are unavailable.
   */
  val NA = "n/a"
  val GB = "GB"
  val CONNECTED_STATE_OLD = "connected"
  val DISCONNECTED_STATE_OLD = "disconnected"
  val UNHEALTHY_STATE_OLD = "unhealthy"
  /**
   * These availability values are the first element returned by calculatePartitionState and the
   * keys under which createRestExtendedProcessingUnitFromGsProcessingUnit counts partitions.
   */
  val AVAILABILITY_CONNECTED_STATE = "connected"
  val AVAILABILITY_DISCONNECTED_STATE = "disconnected"
  val AVAILABILITY_NA_STATE = "na"
  /**
   * Chosen by calculateNaAvailabilityState when backups are planned; such a partition is counted
   * both as disconnected and as n/a.
   */
  val AVAILABILITY_NA_AND_DISCONNECTED_STATE = "na_and_disconnected"
  val AVAILABILITY_UNHEALTHY_STATE = "unhealthy"
  /**
   * Returned while the processing unit's quiesce description starts with "SCALE IN" or "SCALE
   * OUT".
   */
  val AVAILABILITY_SUSPENDED_WHILE_SCALING_STATE = "suspended"
  val DEFAULT_MAX_SUSPEND_TIME = 15000L
  /**
   * toString of each value yields the string passed to Value, for example "memoryxtend", which is
   * what calculateProcessingUnitLabelDetails returns.
   */
  object ProcessingUnitLabel extends Enumeration {
    val ANALYTICSXTREME = Value("analyticsxtreme")
    val MEMORYXTEND = Value("memoryxtend")
  }
  object ProcessingUnitLabelType extends Enumeration {
    val OFFHEAP = Value("offheap")
    val ROCKSDB = Value("rocksdb")
  }

  /**
   * Delegates to the proxy pool of the RestAdmin, so the admin must be a RestAdmin.
   */
  def deleteProxyLogoutSession(sessionID: String): Unit = admin.asInstanceOf[RestAdmin].getPool.deleteLoggedOutSession(sessionID)

  /**
   * The container must match the id exactly. Once found, the result is always a Success, because
   * getGridServiceLog does not fail on bad entries.
   */
  def getContainerLog(containerId: String) : Try[GridServiceLog] = {
    getGscById(containerId) match {
      case Some(gsc) => getGridServiceLog(gsc)
      case None => Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }
  }

  /**
   * Linear scan over all containers; the first one with an equal id wins, and the comparison is
   * case-sensitive.
   */
  private def getGscById(id: String): Option[GridServiceContainer] = admin.getGridServiceContainers.getContainers.find(gsc => gsc.getId.equals(id))

  /**
   * Requests the last LAST_FETCH_ROWS_NUMBER entries in continuous mode and concatenates each
   * entry's text with its line feed. An entry whose text cannot be read is logged and skipped, so
   * the log may be partial or empty but is still wrapped in Success. An exception from the
   * logEntries call itself is not caught and escapes the method.
   */
  def getGridServiceLog(logProviderGridComponent: org.ralrario.admin.LogProviderGridComponent): Try[GridServiceLog] = {
      val matcher = LogEntryMatchers.continuous(LogEntryMatchers.lastN(LAST_FETCH_ROWS_NUMBER))
      val logEntries = logProviderGridComponent.logEntries(matcher)
      val stringBuilder = new StringBuilder
      logEntries.logEntries().asScala.foreach(log => {
        try {
          val textWithLF = log.getTextWithLF
          stringBuilder.append(textWithLF)
        } catch {
          case e: Exception => logger.warn(e)
        }
      })
      Success(GridServiceLog(stringBuilder.toString()))
    }

  /**
   * The host is matched by getMachineById, then the first manager on that host whose virtual
   * machine reports the given pid is chosen. A missing host and a missing pid each give their own
   * IdNotFoundException.
   */
  def getManagerLog(hostid: String, pid: Int): Try[GridServiceLog] = {
    getMachineById(hostid) match {
      case Some(host) =>
        val foundManagers = host.getGridServiceManagers().getManagers.find(manager => {
          val vm: VirtualMachine = manager.getVirtualMachine()
          vm.getDetails().getPid() == pid
        })
        if (foundManagers.isEmpty)
          return Failure(new IdNotFoundException(s"Did not find manager on host [$hostid] with pid [$pid]"))

        val manager = foundManagers.get
        getGridServiceLog(manager)
      case None => Failure(new IdNotFoundException(s"Did not find host [$hostid]"))
    }
  }

  /**
   * Hostnames are compared case-insensitively, while the host address must match exactly, so
   * "NODE1" finds a machine named "node1".
   */
  private def getMachineById(id:String): Option[Machine] = admin.getMachines.getMachines.find(machine=> machine.getHostName.equalsIgnoreCase(id) || machine.getHostAddress.equals(id))

  /**
   * Reads the HeapReport object stored in the attribute store under the path derived from the id
   * and returns its report text. runAnalysisAndWriteToJson writes under the same path, using the
   * processing unit id.
   */
  def getReportBySpaceName(id: String): String = {
    val json = admin.getAttributeStore.getObject(ZookeeperTopologyHandler.getHeapReportStatePath(id)).asInstanceOf[HeapReport]
    json.getHeapReport
  }

  /**
   * partitionId is 1-based, so "3" selects partition index 2. A non-numeric value throws
   * NumberFormatException from toInt instead of returning a Failure. The heap dump runs on the
   * container that hosts the partition's backup, not its primary.
   */
  def getHeapSizeReport(id: String, partitionId: String): Try[String] = {
    val processingUnit = DeploymentServiceUtils.getGsProcessingUnitById(id, admin)
    processingUnit match {
      case Success(value) =>
        val partition: ProcessingUnitPartition = value.getPartition(partitionId.toInt - 1)
        val backup: ProcessingUnitInstance = partition.getBackup
        // A partition without a running backup cannot be analysed, so the request fails here.
        if (backup == null)
          return Failure(new IdNotFoundException(s"Did not find backup partition for partition id [$partitionId]  in processing unit [$id]"))

        val gridServiceContainer = backup.getGridServiceContainer
        if (gridServiceContainer  == null)
          return Failure(new IdNotFoundException(s"Did not find Grid Service Container for processing unit [$id]"))

        processingUnit match {
          case Success(value) =>
            val space: org.ralrario.admin.space.Space = value.getSpace
            // The space name goes into the dump context so the analysis is scoped to that space.
            Success(runAnalysisAndWriteToJson(gridServiceContainer, id, space.getName))
          case Failure(_) =>
            Failure(new IdNotFoundException(s"Did not find Space of processing unit [$id]"))
        }

      case Failure(_) =>
        Failure(new IdNotFoundException(s"Did not find partition id [$partitionId] in processing unit [$id]"))
    }
  }

  /**
   * Asks the container for a "heap" dump with heap-analysis enabled for the named space, then
   * reads the JSON report from the internal dump result. The report is written to the attribute
   * store first and then read back through getReportBySpaceName, so the returned text is whatever
   * the store holds under that path.
   */
  private def runAnalysisAndWriteToJson(gridServiceContainer: GridServiceContainer, id: String, spaceName: String): String = {
    val context = new JHashMap[String, Object]()
    context.put("heap-analysis", "true")
    context.put("space-name", spaceName)
    val dumpResult = gridServiceContainer.generateDump("reason comes here", context, Array[String]("heap"): _*)
    val dump: InternalDumpResult = dumpResult.asInstanceOf[InternalDumpResult]
    val jsonFromDump:String = dump.getHeapReportJson
    admin.getAttributeStore.setObject(ZookeeperTopologyHandler.getHeapReportStatePath(id), new HeapReport(jsonFromDump))
    getReportBySpaceName(id)
  }

  /**
   * Reads dataSources.yaml from the ui folder of the configuration directory and converts it to
   * JSON. The file source is closed in the finally block even when reading fails. Any failure,
   * such as a missing file or invalid YAML, is logged as a warning and returned as a Failure.
   */
  def getUIConfig: Try[String] = {
    Try({
      val location = SystemLocations.singleton.config.toAbsolutePath + "/ui/dataSources.yaml"
      val bufferSource = Source.fromFile(location)
      val yaml = try bufferSource.mkString finally bufferSource.close
      YamlJson.convertYamlToJson(yaml)
    }).recoverWith({
      case e: Throwable => {
        logger.warn(s"Failed to fetch dataSource.yaml: ${e.getMessage}")
        Failure(e)
      }
    })
  }

  /**
   * The processing unit lookup serves only as an existence check, and its failure is passed
   * through unchanged. The limits come from the driver's resources for the service and partition.
   */
  def getResourcesElastic(serviceName: String, partitionId: String): Try[ResourcesLimits] = {
    DeploymentServiceUtils.getGsProcessingUnitById(serviceName, admin) match {
      case Failure(e) => Failure(e)
      case Success(pu) => {
        val resources = admin.waitForDriver.getResources(serviceName, partitionId)
        Success(ResourcesLimits(resources.getCpuLimit, resources.getMemoryLimit))
      }
    }
  }

  /**
   * Returns the context properties from the processing unit's bean-level properties, or the lookup
   * failure.
   */
  def getContextPropertiesForPu(serviceName: String): Try[java.util.Properties] = {
    DeploymentServiceUtils.getGsProcessingUnitById(serviceName, admin) match {
      case Failure(e) => Failure(e)
      case Success(pu) => Success(pu.getBeanLevelProperties.getContextProperties)
    }
  }

  /**
   * The request is serialized with json4s default formats, and that full JSON, password included,
   * is what the generator receives. The debug message is built inside a block passed by name, so
   * the masked copy is only made when debug logging is enabled.
   */
  def generateAndDeployStatefulPu(response: HttpServletResponse, projectJson: GenerateStatefulPuRequest, request: HttpServletRequest): Try[String] = {
    implicit lazy val jsonFormats: Formats = DefaultFormats
    val json = write(projectJson)
    logger.debug({
      // the database password is masked before the request is logged
      val loggedRequest =
        // A null request or null database config is logged as is. Option(...).flatten turns a null
        // or absent password into None, and any present password is replaced by "*****".
        if (projectJson == null || projectJson.dbConfig == null) projectJson
        else projectJson.copy(dbConfig = projectJson.dbConfig.copy(password = Option(projectJson.dbConfig.password).flatten.map(_ => "*****")))
      s"Received JSON: ${write(loggedRequest)}"
    })

    Try({
      // Generates a blueprint directory from the "stateful-with-db" template. If generation
      // throws, there is no directory to delete and the error becomes the Failure.
      val blueprintDirData = ProcessingUnitGenerator.generate("stateful-with-db", json)
      // The temporary blueprint directory is deleted once deploy finishes, whether or not it succeeds.
      try ProcessingUnitGenerator.deploy(blueprintDirData, request)
      finally BootIOUtils.deleteRecursive(blueprintDirData.getTempDirectory)
      // The quadruple quotes make the message start and end with a literal double quote, for
      // example "orders service and ordersSpace space are now up" in quotes. Any exception from
      // generate, deploy or the deletion turns into a Failure.
      s""""${projectJson.spaceConfig.serviceName} service and ${projectJson.spaceConfig.spaceName} space are now up""""
    })
  }

  /**
   * Generates the same template from the raw JSON string, zips it, streams the zip to the
   * response, and then deletes the zip's parent directory. The steps are not wrapped in Try, so an
   * exception propagates and the deletion runs only after download returns. When the method
   * returns, the result is always Success.
   */
  def generateStatefulPu(response: HttpServletResponse, projectJson: String): Try[String] = {
    val blueprintDirData = ProcessingUnitGenerator.generate("stateful-with-db", projectJson)
    val generatedZip = ProcessingUnitGenerator.zipGeneratedDir(blueprintDirData)
    download(generatedZip, "stateful-with-db", response, logger.logger)
    BootIOUtils.deleteRecursive(generatedZip.getParentFile.toPath)
    Success("Service was generated successfully")
  }

  /**
   * Streams the given file under its own name and leaves the file in place.
   */
  def downloadZip(response: HttpServletResponse, file: File): Try[String] = {
    download(file,file.getName, response, logger.logger)
    Success("Service was generated successfully")
  }

  /**
   * Copies each counter and per-second rate positionally, so the argument order must match the
   * SpaceOperationsStatistics constructor exactly.
   */
  implicit def gigaSpaceStatistics2SpaceStatistics(s: org.ralrario.admin.space.SpaceStatistics): SpaceOperationsStatistics = {
    SpaceOperationsStatistics(s.getSize, s.getTimestamp,
      s.getWriteCount, s.getWritePerSecond, s.getReadCount, s.getReadPerSecond, s.getTakeCount, s.getTakePerSecond,
      s.getUpdateCount, s.getUpdatePerSecond, s.getChangeCount, s.getChangePerSecond, s.getNotifyRegistrationCount, s.getNotifyRegistrationPerSecond,
      s.getNotifyTriggerCount, s.getNotifyTriggerPerSecond, s.getNotifyAckCount, s.getNotifyAckPerSecond,
      s.getExecuteCount, s.getExecutePerSecond, s.getObjectCount, s.getNotifyTemplateCount,
      s.getActiveConnectionCount, s.getActiveTransactionCount)
  }

  /**
   * Uses statistics aggregated over the space's primary instances only. Gives None when no space
   * has that name.
   */
  def getDeploymentsSpacesIdStatistics(id: String): Option[SpaceOperationsStatistics] = {
    getGsSpaceById(id).map(space => {
      val spaceStatistics = space.getPrimariesStatistics
      gigaSpaceStatistics2SpaceStatistics(spaceStatistics)
    }
    )
  }

  /**
   * Resolves the space by name, then looks up the type; each step has its own failure.
   */
  def getSpaceDataTypeProperties(spaceId: String, dataTypeName: String): Try[ObjectTypesProperties] = {
    tryFindGsSpaceById(spaceId) match {
      case Success(space) => javaSpaceRuntimeDetailsToRestObjectTypeProperties(space, dataTypeName)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * The type must match a key of the space's class descriptors exactly; otherwise the result is a
   * DataTypeNotFoundException Failure.
   */
  def javaSpaceRuntimeDetailsToRestObjectTypeProperties(space: org.ralrario.admin.space.Space, dataTypeName: String): Try[ObjectTypesProperties] = {
    val classDescriptorsMap: JMap[java.lang.String, ITypeDesc] = space.getRuntimeDetails.getClassDescriptors
    val dataType = classDescriptorsMap.asScala.get(dataTypeName)
    dataType match {
      case Some(classDescriptor) => Success(createObjectTypeProperties(classDescriptor))
      case None => Failure(new DataTypeNotFoundException(s"Data Type [$dataTypeName] not found in space [${space.getName}]"))
    }
  }

  /**
   * A property is reported as binary only when the type has a class binary storage adapter and the
   * property's storage type is BINARY. The for-yield runs for its side effect of adding to result,
   * which is what gets returned.
   */
  private def createObjectTypeProperties(classDescriptor: ITypeDesc): ObjectTypesProperties = {
    val result: ObjectTypesProperties = new ObjectTypesProperties
    val storage = classDescriptor.getClassBinaryStorageAdapter != null
    val objectTypeProperties = {
      for (property <- classDescriptor.getProperties)
        yield result.add(ObjectTypeProperties(property.getName, property.getTypeName, storage && property.getStorageType.equals(StorageType.BINARY)))
    }
    result
  }

  /**
   * Each space is converted through createRestSpaceFromGsSpace, and the list is sorted by space
   * name.
   */
  def getAllSpaces: List[Space] = admin.getSpaces.getSpaces.map(gsSpace => createRestSpaceFromGsSpace(gsSpace)).sortBy(_.name).toList

  /**
   * The space id is its name and must match exactly.
   */
  def tryFindGsSpaceById(id: String): Try[org.ralrario.admin.space.Space] = {
    getGsSpaceById(id) match {
      case Some(foundSpace) => Success(foundSpace)
      case None => Failure(new IdNotFoundException(s"Did not find space [$id]"))
    }
  }

  def getGigaSpace(id:String) : Try[GigaSpace] = {
    getGsSpaceById(id) match {
      case Some(foundSpace) => Success(foundSpace.getGigaSpace)
      case None => Failure(new IdNotFoundException(s"Did not find space [$id]"))
    }
  }

  /**
   * Linear scan; the first space whose name equals the id wins.
   */
  private def getGsSpaceById(id: String): Option[org.ralrario.admin.space.Space] = admin.getSpaces.getSpaces.find(space => space.getName == id)

  /**
   * Keeps the admin's space order, with no sorting. Spaces that no processing unit hosts are
   * reported with "n/a" as their processing unit name.
   */
  def getSpacesUtilization: List[SpaceUtilization] = admin.getSpaces.getSpaces.map(gsSpace => {
    getGsProcessingUnit(gsSpace) match {
      case None => createSpaceUtilization(gsSpace, NA)
      case Some(pu) => createSpaceUtilization(gsSpace, pu.getName)
    }
  }).toList

  /**
   * Returns the first processing unit whose space equals the given one; units without a space are
   * skipped.
   */
  def getGsProcessingUnit(gsSpace: org.ralrario.admin.space.Space): Option[InternalProcessingUnit] = {
    val gsProcessingUnits = admin.getProcessingUnits.getProcessingUnits
    gsProcessingUnits.find(pu => pu.getSpace != null && pu.getSpace.equals(gsSpace)).asInstanceOf[Option[InternalProcessingUnit]]
  }

  /**
   * Returns a Failure when the id is unknown; otherwise it gives one utilization record per
   * instance, in the processing unit's instance order.
   */
  def getPuInstancesUtilization(id: String): Try[List[ProcessingUnitInstanceUtilization]] = {
    val pu = admin.getProcessingUnits.getProcessingUnit(id)
    if (pu == null) {
      return Failure(new IdNotFoundException(s"Did not find processing unit [$id]"))
    }
    val resultArray: Array[ProcessingUnitInstanceUtilization] = pu.getInstances
      .map(puInstance => createProcessingUnitInstanceUtilization(puInstance))
    Success(resultArray.toList)
  }

  /**
   * Joins data about the instance's machine, virtual machine, space instance and partition. Each
   * statistic becomes None when its source snapshot is null or marked unavailable, so callers must
   * handle None for every optional metric.
   */
  def createProcessingUnitInstanceUtilization(pui: org.ralrario.admin.pu.ProcessingUnitInstance): ProcessingUnitInstanceUtilization = {
    val machine = pui.getMachine
    val virtualMachine = pui.getVirtualMachine
    val id = pui.getId
    val name = pui.getName
    val host = machine.getHostName
    val ip = machine.getHostAddress
    val containerId = ContainerUtils.createContainerId(machine, virtualMachine)
    val spaceInstance = pui.getSpaceInstance
    val spaceMode = Option(spaceInstance).map(_.getMode.name)
    val vmStatistics = virtualMachine.asInstanceOf[InternalVirtualMachine].getLastStatistics
    // The heap percentage is turned into a fraction, so 45.0 becomes 0.45.
    val memoryHeapUsedPerc = if (vmStatistics != null && !vmStatistics.isNA) Option(vmStatistics).map(_.getMemoryHeapUsedPerc / 100) else None: Option[Double]
    val memoryHeapUsedInBytes = if (vmStatistics != null && !vmStatistics.isNA) Option(vmStatistics).map(_.getMemoryHeapUsedInBytes) else None: Option[Long]
    // A negative CPU reading is treated as missing and becomes None.
    val cpuUsed = if (vmStatistics != null && !vmStatistics.isNA) Option(vmStatistics).filter(_.getCpuPerc >= 0).map(_.getCpuPerc) else None: Option[Double]

    // Space statistics are used only when a space instance exists and its last snapshot is present
    // and not marked unavailable.
    val spaceStatistics = Option(spaceInstance)
      .map(_.asInstanceOf[InternalSpaceInstance].getLastStatistics).filter(s => s != null && !s.isNA)
    val readPerSecond = spaceStatistics.map(_.getReadPerSecond)
    val outgoingReplication = spaceStatistics
      .map(_.getReplicationStatistics).filter(_ != null)
      .map(_.getOutgoingReplication)
    // Read from the replication policy of the space's cluster policy. It is None when there is no
    // space instance, cluster policy or replication policy.
    val maxMemoryRedoLogCapacity = Option(spaceInstance)
      .map(_.getSpace.asInstanceOf[InternalSpace].getClusterPolicy).filter(clusterPolicy => clusterPolicy != null && clusterPolicy.getReplicationPolicy != null)
      .map(_.getReplicationPolicy.getMaxRedoLogMemoryCapacity)
    val memoryRedoLogSize = outgoingReplication.map(_.getMemoryRedoLogSize)
    // The ratio of redo log size to maximum capacity is capped at 1, so 200 of 1000 gives 0.2 and
    // 1500 of 1000 gives 1.0.
    val memoryRedoLogSizePercent = outgoingReplication.map(outgoingRepl => outgoingRepl.getMemoryRedoLogSize.toDouble / maxMemoryRedoLogCapacity.getOrElse(-1L).toDouble)
      .map(Math.min(_, 1))
    // The tuple holds the availability state and its reason; both are None for stateless units.
    val partitionState = calculatePartitionState(pui.getProcessingUnit, pui.getPartition)

    // tiered storage
    val isTiered = {
      // Whether the cluster uses tiered storage is read through the space's direct proxy; an
      // instance without a space counts as not tiered.
      if (spaceInstance == null) false
      else spaceInstance.getSpace.getGigaSpace.getSpace.getDirectProxy.getSpaceClusterInfo.isTieredStorage
    }
    // disk size
    val diskSize: Option[Long] = {
      // Disk size and free space are reported only for tiered spaces; otherwise they are None.
      if (spaceInstance == null || !isTiered) None
      else Option(spaceInstance.getRuntimeDetails.getDiskSize)
    }
    val freeSpace: Option[Long] = {
      if (spaceInstance == null || !isTiered) None
      else Option(spaceInstance.getRuntimeDetails.getFreeSpace)
    }

    // The arguments are positional and must follow the field order of
    // ProcessingUnitInstanceUtilization.
    ProcessingUnitInstanceUtilization(id, name, host, ip, containerId, spaceMode,
      virtualMachine.getDetails.getMemoryHeapMaxInBytes, memoryHeapUsedInBytes, memoryHeapUsedPerc,
      cpuUsed, readPerSecond, memoryRedoLogSize, memoryRedoLogSizePercent, maxMemoryRedoLogCapacity, partitionState._1, partitionState._2, diskSize, freeSpace)
  }

  /**
   * Returns false when the processing unit is unknown or has no space; otherwise it reports the
   * cluster's tiered storage flag.
   */
  def isServiceTieredStorage(serviceName: String): Boolean = {
    DeploymentServiceUtils.getGsProcessingUnitById(serviceName, admin) match {
      case Failure(_) => false
      case Success(pu) =>
        if (pu.getSpace == null) false
        else pu.getSpace.getGigaSpace.getSpace.getDirectProxy.getSpaceClusterInfo.isTieredStorage
    }
  }

  /**
   * Builds the space summary from its type statistics, type metadata, topology and storage
   * settings. Persistence is read from the first instance's config only and stays None when the
   * space has no instances.
   */
  def createSpaceUtilization(space: org.ralrario.admin.space.Space, processingUnitName: String): SpaceUtilization = {
    val typeStatistics = createExtendedSpaceTypesStatistics(space)
    val objectTypesMetadata = javaSpaceRuntimeDetailsToRestObjectTypesMetadata(space)
    val restSpace = createRestSpaceFromGsSpace(space)
    var isPersistent: Option[Boolean] = None
    val isSecured: Boolean = space.asInstanceOf[InternalSpace].isSecured
    val isTiered: Boolean = space.getGigaSpace.getSpace.getDirectProxy.getSpaceClusterInfo.isTieredStorage
    val configuration: Option[TieredStorageConfig] = if (isTiered) Option(createTieredConfig(space)) else None
    var spaceMaxHeapInBytes = 0L
    if (!space.getInstances.isEmpty) {
      val spaceConfig = space.getInstances()(0).asInstanceOf[InternalSpaceInstance].getSpaceConfig
      isPersistent = Some(spaceConfig.isPersistent)
      // Instances are reduced to their distinct virtual machines, and their initial heap sizes are
      // summed. For example, three instances on two VMs with 512 MB initial heap each give 1024
      // MB, because each VM is counted once.
      val virtualMachines: Array[VirtualMachine] = space.getInstances().map(_.getVirtualMachine()).distinct
      spaceMaxHeapInBytes = virtualMachines.map(_.getDetails.getMemoryHeapInitInBytes).sum
    }
    // disk size
    val diskSize = if (isTiered) Option(space.getRuntimeDetails.getDiskSize) else None
    SpaceUtilization(space.getName, processingUnitName, isPersistent, isSecured, isTiered, configuration, diskSize, restSpace.topology, typeStatistics, objectTypesMetadata, spaceMaxHeapInBytes)
  }

  /**
   * Turns each entry of the cluster's tiered storage config map into a rule description under the
   * same key. The map call is used only for its put side effect.
   */
  def createTieredConfig(space:org.ralrario.admin.space.Space): TieredStorageConfig = {
    val config = space.getGigaSpace.getSpace.getDirectProxy.getSpaceClusterInfo.tieredStorageConfigString().asScala
    val result = TieredStorageConfig()
    config.map{ case (key, value) =>
        result.put(key, createTieredStorageConfigUnit(value))
    }
    result
  }

  /**
   * Concatenates the non-zero day, hour, minute and second parts with no separators. One day, two
   * hours and five seconds give "1 days2 hours5 seconds". A zero duration gives an empty string,
   * and sub-second parts are dropped.
   */
  def formatDuration(d: Duration): String =
  {
    val days: Long = d.toDays
    d.minusDays(days).toHours
    val hours = d.minusDays(days).toHours
    val minutes = d.minusDays(days).minusHours(hours).toMinutes
    val seconds = d.minusDays(days).minusHours(hours).minusMinutes(minutes).getSeconds
    s"${if(days!=0) days+" days" else ""}${if(hours!=0) hours+" hours" else ""}${if(minutes!=0) minutes+" minutes" else ""}${if(seconds!=0) seconds+" seconds" else ""}"
  }

  /**
   * Rule precedence is transient, then criteria, then period. A transient table is "RAM only"; a
   * criteria string wins over a period; when neither is set, both fields are "N/A".
   */
  def createTieredStorageConfigUnit(config: TieredStorageTableConfig): TieredStorageConfigUnit = {
    if (config.isTransient) TieredStorageConfigUnit(ruleType = "RAM only", ruleConfig = "")
    else {
      if (config.getCriteria == null) {
        if (config.getPeriod == null) TieredStorageConfigUnit(ruleType = "N/A", ruleConfig = "N/A")
        else TieredStorageConfigUnit(ruleType = "Period", ruleConfig = formatDuration(config.getPeriod))
      }
      else TieredStorageConfigUnit(ruleType = "Criteria", ruleConfig = config.getCriteria)
    }
  }

  /**
   * When a processing unit hosts the space, the topology comes from that unit; otherwise it is
   * built from the space itself and the unit name is "n/a". Being implicit, it also converts
   * spaces wherever a REST Space is expected in this class.
   */
  implicit def createRestSpaceFromGsSpace(gsSpace: org.ralrario.admin.space.Space): Space = {
    getGsProcessingUnit(gsSpace) match {
      case None => Space(gsSpace.getName, NA, DeploymentServiceUtils.createDeploymentTopology(gsSpace), getSpaceInstancesIds(gsSpace))
      case Some(gsProcessingUnit) => {
        val deploymentTopology = DeploymentServiceUtils.createDeploymentTopology(gsProcessingUnit)
        val processingUnitName = gsProcessingUnit.getName
        Space(gsSpace.getName, processingUnitName, deploymentTopology, getSpaceInstancesIds(gsSpace))
      }
    }
  }

  /**
   * The ids are sorted as strings, so the order is lexicographic rather than numeric.
   */
  private def getSpaceInstancesIds(gsSpace: org.ralrario.admin.space.Space): List[String] =
    gsSpace.getInstances.map(spaceInstance => spaceInstance.getId).toList.sorted

  /**
   * Returns None for an unknown space; otherwise it converts every instance with
   * gigaInstance2Instance and sorts the list by id.
   */
  def getDeploymentsSpacesInstances(id: String): Option[List[SpaceInstanceUI]] = {
    getGsSpaceById(id).map(space => {
      space.getInstances.map(spaceInstance => gigaInstance2Instance(spaceInstance)).sortBy(_.id).toList
    }
    )
  }

  def javaSpaceRuntimeDetailsToRestObjectTypesMetadata(space: org.ralrario.admin.space.Space): ObjectsTypesMetadata = {
    val result: ObjectsTypesMetadata = new ObjectsTypesMetadata
    val classDescriptorsMap = space.getRuntimeDetails.getClassDescriptors

    //Don't show java.lang.Object as a data type in the REST API (or the Console) as this is an implementation detail...
    classDescriptorsMap.remove("java.lang.Object")

    // Stores one metadata entry per remaining type name; the for-yield is kept only for its put
    // side effect.
    for (classDescriptorEntry: (java.lang.String, ITypeDesc) <- classDescriptorsMap.asScala) yield result.put(classDescriptorEntry._1, createObjectTypeMetadata(classDescriptorEntry._2))
    result
  }

  /**
   * Builds a fresh map from space uid to processing unit name on every call, so each converted
   * instance costs a scan of all processing units. A space with no hosting unit maps to "n/a".
   */
  implicit def gigaInstance2Instance(instance: org.ralrario.admin.space.SpaceInstance): SpaceInstanceUI = {
    val processingUnitsMap = mutable.HashMap.empty[String, String]
    admin.getProcessingUnits.getProcessingUnits.map(pu => {
      if (pu.getSpace != null) processingUnitsMap.put(pu.getSpace.getUid, pu.getName)
    })

    val id = instance.getId
    val processingUnitName = processingUnitsMap.getOrElse(instance.getSpace.getUid, NA)
    val mode = instance.getMode.name
    val hostId = instance.getMachine.getHostName
    val hostAddress = instance.getMachine.getHostAddress
    val virtualMachine = instance.getVirtualMachine
    val serviceContainer = virtualMachine.getGridServiceContainer
    // An instance whose virtual machine runs outside a grid service container reports "n/a".
    val containerId = if (serviceContainer == null) NA else serviceContainer.getId
    val memoryHeapMaxInBytes = virtualMachine.getDetails.getMemoryHeapMaxInBytes
    val vmStatistics = virtualMachine.asInstanceOf[InternalVirtualMachine].getLastStatistics

    // Unlike createProcessingUnitInstanceUtilization, the heap percentage is kept on a 0 to 100
    // scale and is not checked for the unavailable flag.
    val memoryHeapUsedPerc = Option(vmStatistics).map(_.getMemoryHeapUsedPerc)
    val memoryHeapUsedInBytes = Option(vmStatistics).map(_.getMemoryHeapUsedInBytes)
    val memoryHeapUsedFormatted = calculateMemoryUsageFormatted(vmStatistics)
    val cpuUsed = Option(vmStatistics).map(_.getCpuPerc)
    val cpuUsedFormatted = Option(vmStatistics) match {
      case Some(v) => v.getCpuPercFormatted
      case None => NA
    }

    // suspend info
    val suspendInfo = SuspendInfo(instance.getSuspendInfo.getSuspendType.name())

    SpaceInstanceUI(id, processingUnitName, mode, hostId, hostAddress, containerId, memoryHeapMaxInBytes, memoryHeapUsedInBytes, memoryHeapUsedPerc, memoryHeapUsedFormatted, cpuUsed, cpuUsedFormatted, suspendInfo)
  }

  /**
   * Produces text such as "1.5 of 4 (37.5%)" for 1.5 GB used of a 4 GB maximum. Returns "n/a" when
   * statistics are missing, marked unavailable, or lack details.
   */
  private def calculateMemoryUsageFormatted(vmStatistics: VirtualMachineStatistics): String = {
    Option(vmStatistics) match {
      case Some(v) => if (!v.isNA && v.getDetails != null) s"${decimalFormatterWithTwoDigitAfterFloatingPoint.format(v.getMemoryHeapUsedInGB)} of ${decimalFormatterWithTwoDigitAfterFloatingPoint.format(v.getDetails.getMemoryHeapMaxInGB)} (${decimalFormatterWithOneDigitAfterFloatingPoint.format(v.getMemoryHeapUsedPerc)}%)"
      else NA
      case None => NA
    }
  }

  /**
   * Lists built-in indexes first, each classified by getIndexAndType, then spatial and text-search
   * indexes from the query extensions. A null compound index collection is treated as empty.
   */
  private def createObjectTypeMetadata(classDescriptor: ITypeDesc): ObjectTypeMetadata = {
    val spatialIndexes: List[IndexAndTypes] = createSpecialIndex(classDescriptor.getQueryExtensions, "spatial")
    val textIndexes: List[IndexAndTypes] = createSpecialIndex(classDescriptor.getQueryExtensions, "textsearch")
    val builtInIndexes = classDescriptor.getIndexes.keySet().asScala.toList
    val compoundIndexes = Option(classDescriptor.getCompoundIndexes)
    val compoundIndexesNames = compoundIndexes match {
      case Some(cmpd) => cmpd.asScala.toList.map(e => e.getName)
      case None => List()
    }

    val generatedBuiltInIndexes = builtInIndexes.map(e => getIndexAndType(e, compoundIndexesNames, classDescriptor.getIndexType(e).toString))
    val allIndexes = generatedBuiltInIndexes:::spatialIndexes:::textIndexes
    ObjectTypeMetadata(classDescriptor.getIdPropertyName, classDescriptor.getRoutingPropertyName, classDescriptor.isBroadcast, Some(allIndexes))
  }

  /**
   * "spatial" reads the "spatial" namespace and "textsearch" reads the "text" namespace. A null
   * extension gives an empty list; only these two index type values are handled, and any other
   * raises MatchError.
   */
  private def createSpecialIndex(queryExtension: com.mileren.query.extension.metadata.TypeQueryExtensions, indexType: String): List[IndexAndTypes] = {
    Option(queryExtension) match {
      case Some(queryExtension) => indexType match {
        case "spatial" => getLuceneIndex(queryExtension, "spatial", "spatial")
        case "textsearch" => getLuceneIndex(queryExtension, "text", "textsearch")
      }
      case None => List()
    }
  }

  /**
   * Each indexed path in the namespace becomes an index of the given type with method "NONE"; an
   * absent namespace gives an empty list.
   */
  private def getLuceneIndex(queryExtension: com.mileren.query.extension.metadata.TypeQueryExtensions, namespace: String, indexType: String): List[IndexAndTypes] = {
    Option(queryExtension.getByNamespace(namespace)) match {
      case Some(nsValue) => nsValue.getPaths.asScala.toList.map(e => IndexAndTypes(e, indexType, "NONE"))
      case None => List()
    }
  }

  /**
   * A compound index name takes precedence over the nested check, so "address.city" is reported as
   * compound if it is a compound index name and as nested otherwise.
   */
  private def getIndexAndType(indexName: String, compoundIndexes: List[String], method: String): IndexAndTypes = {
    if (compoundIndexes.contains(indexName)) {
      IndexAndTypes(indexName, "compound", method)
    }
    else if (isNestedIndex(indexName)){
      IndexAndTypes(indexName, "nested", method)
    }
    else {
      IndexAndTypes(indexName, "regular", method)
    }
  }

  /**
   * Any dot in the name marks a path into a nested property.
   */
  def isNestedIndex(indexName: String): Boolean = indexName.contains(".")

  /**
   * Missing counts default to 0. Each type also carries its per-partition counts from
   * javaSpaceRuntimeDetailsToRestDataTypeCounts.
   */
  def createExtendedSpaceTypesStatistics(space: org.ralrario.admin.space.Space): ExtendedSpaceTypesStatistics = {
    val runtimeDetails = space.getRuntimeDetails
    val result: ExtendedSpaceTypesStatistics = new ExtendedSpaceTypesStatistics

    //Remove From ClassNames the java.lang.Object as that this is an implementation detail...
    for (className <- runtimeDetails.getClassNames.filter(className => !className.equals("java.lang.Object"))) yield {
      val ramObjectCount = runtimeDetails.getRamCountPerClassName.get(className)
      val objectsCounts = runtimeDetails.getCountPerClassName.get(className)
      val notifyTemplatesCounts = runtimeDetails.getNotifyTemplateCountPerClassName.get(className)
      result.put(className, ExtendedSpaceTypeStatistics(
        if (objectsCounts == null) 0 else objectsCounts.intValue(),
        if (ramObjectCount == null) 0 else ramObjectCount.intValue(),
        if (notifyTemplatesCounts == null) 0 else notifyTemplatesCounts.intValue(),
        javaSpaceRuntimeDetailsToRestDataTypeCounts(space, className)))
    }
    result
  }

  def javaSpaceRuntimeDetailsToRestDataTypeCounts(space: org.ralrario.admin.space.Space, dataTypeName: String): DataTypeCountPerPartitions = {
    val dataTypeCountPerPartitions: DataTypeCountPerPartitions = new DataTypeCountPerPartitions
    // Only primary instances with runtime details are counted, so each partition appears once. The
    // 0-based partition id is shifted, so partition 0 is reported as 1, and a missing type count
    // defaults to 0.
    for (spaceInstance <- space.getInstances.toList if spaceInstance.getMode == SpaceMode.PRIMARY && spaceInstance.getRuntimeDetails != null) yield dataTypeCountPerPartitions.add(DataTypeCountPerPartition(spaceInstance.getPartition.getPartitionId.toInt + 1, spaceInstance.getRuntimeDetails.getCountPerClassName.getOrDefault(dataTypeName, 0), spaceInstance.getRuntimeDetails.getRamCountPerClassName.getOrDefault(dataTypeName, 0)))
    dataTypeCountPerPartitions
  }

  /**
   * When an instance id is given, it only has to exist in the space; the query still runs against
   * that instance's space.
   */
  def querySpaceByExpression(id: String, instanceId: Option[String], expression: String, withExplainPlan: Boolean, user: String, credentials: String, ramOnly: Boolean): Try[SpaceQueryResultUI] = {
    val gsSpace = tryFindSpace(id, instanceId)
    gsSpace match {
      case Success(space) => verifyNotDanglingSpace(space, expression, withExplainPlan, user, credentials, ramOnly)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * On an SQLException the space's cached state is reset and the same query is retried once; a
   * second failure is returned as it is. Successes and any non-SQL failure are returned without a
   * retry.
   */
  def verifyNotDanglingSpace(space: org.ralrario.admin.space.Space, expression: String, withExplainPlan: Boolean, user: String, credentials: String, ramOnly: Boolean): Try[SpaceQueryResultUI] = {
    val restAdmin: RestAdmin = admin.asInstanceOf[RestAdmin]
    Try(ExpressionQueryExecutor.query(space.getGigaSpace, expression, withExplainPlan, user, restAdmin, credentials, ramOnly)) match {
      case Failure(e: SQLException) => {
        space.asInstanceOf[InternalSpace].resetSpace()
        Try(ExpressionQueryExecutor.query(space.getGigaSpace, expression, withExplainPlan, user, restAdmin, credentials, ramOnly))
      }
      case success@_ => success
    }
  }

  /**
   * Without an instance id the space found by name is returned; with one, the instance must belong
   * to that space.
   */
  def tryFindSpace(id: String, instanceId: Option[String]): Try[org.ralrario.admin.space.Space] = {
    val space = tryFindGsSpaceById(id)
    space match {
      case Success(s) => {
        if (instanceId.isEmpty) {
          Success(s)
        }
        else {
          tryFindSpaceInstance(s, instanceId.get) match {
            case Success(spaceInstance) => Success(spaceInstance.getSpace)
            case Failure(e) => Failure(e)
          }
        }
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Instance ids are compared exactly; the first match is used.
   */
  private def tryFindSpaceInstance(space: org.ralrario.admin.space.Space, instanceId: String): Try[SpaceInstance] = {
    space.getInstances.find(spaceInstance => spaceInstance.getId.equals(instanceId)) match {
      case Some(spaceInstance) => Success(spaceInstance)
      case None => Failure(new IdNotFoundException(s"Did not find space instance id [$instanceId] with space [${space.getName}]"))
    }
  }

  /**
   * One extended record per processing unit, sorted by name.
   */
  def getAllExtendedDeployments: List[ExtendedProcessingUnit] = admin.getProcessingUnits.getProcessingUnits
    .map(pu => createRestExtendedProcessingUnitFromGsProcessingUnit(pu))
    .sortBy(_.name).toList

  /**
   * Groups this processing unit's instances by machine and builds one record per host. The record
   * combines the unit's own CPU and heap share with host-wide OS figures, which fall back to zeros
   * when OS statistics are missing or unavailable. It also counts this unit's instances and all
   * instances on the host.
   */
  def getPuHostUtilization(id: String): Try[List[ProcessingUnitHostUtilization]] = {
    val pu = admin.getProcessingUnits.getProcessingUnit(id)
    if (pu == null) {
      return Failure(new IdNotFoundException(s"Did not find processing unit [$id]"))
    }

    val machines = pu.getInstances().groupBy(puInstance => puInstance.getMachine)
    val resultArray = machines.map {
      case (machine, machineProcessingUnitInstances) =>
        val os = machine.getOperatingSystem
        val osStatistics = os.asInstanceOf[InternalOperatingSystem].getLastStatistics
        val isOsStatisticsNA = osStatistics == null || osStatistics.isNA
        val totalPhysicalMemorySizeInBytes = os.getDetails.getTotalPhysicalMemorySizeInBytes
        val puHostUtilization = calculatePuHostUtilization(totalPhysicalMemorySizeInBytes, machineProcessingUnitInstances)
        new ProcessingUnitHostUtilization(id, machine.getHostName, machine.getHostAddress, machine.getProcessingUnitInstances(id).length, machine.getProcessingUnitInstances.length,
          puHostUtilization._1, if (isOsStatisticsNA) 0.0 else osStatistics.getCpuPerc,
          puHostUtilization._2, if (isOsStatisticsNA) 0.0 else osStatistics.getPhysicalMemoryUsedPerc,
          puHostUtilization._3, if (isOsStatisticsNA) 0L else osStatistics.getActualMemoryUsed, totalPhysicalMemorySizeInBytes)
    }
    Success(resultArray.toList)
  }

  /**
   * @return a tuple where the 1st element is the cpu usage, 2nd element is the heap usage, and
   *         the 3rd element is the heap used in bytes
   */
  def calculatePuHostUtilization(totalPhysicalMemorySizeInBytes: Long, hostProcessingUnitInstances: Array[org.ralrario.admin.pu.ProcessingUnitInstance]): (Double, Double, Long) = {
    // With no instances, all three figures are zero, and the division below is never reached.
    if (hostProcessingUnitInstances.isEmpty) {
      return (0.0d, 0.0d, 0L)
    }
    var cpuSum: Double = 0.0d
    var heapUsedPercSum: Double = 0
    var heapUsedBytesSum: Long = 0

    // Virtual machines with missing or unavailable statistics are skipped. Only positive CPU
    // readings are added, and heap used is summed in bytes.
    hostProcessingUnitInstances
      .map(puInstance => puInstance.getVirtualMachine.asInstanceOf[InternalVirtualMachine].getLastStatistics)
      .filter(vmStatistics => vmStatistics != null && !vmStatistics.isNA)
      .foreach(vmStatistics => {
        if (vmStatistics.getCpuPerc > 0) {
          cpuSum += vmStatistics.getCpuPerc
        }
        heapUsedBytesSum += vmStatistics.getMemoryHeapUsedInBytes
      })

    // Heap share is relative to the host's physical memory. For example, 2 GB plus 1 GB used on a
    // 12 GB host gives 0.25. A zero memory size yields Infinity, which the cap turns into 1.0, or
    // NaN when no heap was used.
    heapUsedPercSum = heapUsedBytesSum.toDouble / totalPhysicalMemorySizeInBytes.toDouble

    // Both ratios are capped at 1.0, so two VMs at 0.7 CPU report 1.0.
    if (cpuSum > 1.0) {
      cpuSum = 1.0
    }

    if (heapUsedPercSum > 1.0) {
      heapUsedPercSum = 1.0
    }

    (cpuSum, heapUsedPercSum, heapUsedBytesSum)
  }

  /**
   * The result is marked quiesced only in the QUIESCED state. A null or empty description becomes
   * None.
   */
  implicit def createQuiesceDetailsFromGsQuiesceDetails(gsQuiesceDetails: org.ralrario.admin.quiesce.QuiesceDetails): com.mileren.manager.rest.model.QuiesceDetails = {
    val status: QuiesceState = gsQuiesceDetails.getStatus
    val description: Some[String] = Some(gsQuiesceDetails.getDescription)
    com.mileren.manager.rest.model.QuiesceDetails(status == QuiesceState.QUIESCED, if (gsQuiesceDetails.getDescription == null || gsQuiesceDetails.getDescription.isEmpty) None else description)
  }

  /**
   * Partition counts are computed only for stateful units. Other units report the shortfall
   * against the planned instance count as n/a and any surplus as unhealthy: planned 3 with 2
   * running gives n/a 1, and planned 2 with 3 running gives unhealthy 1.
   */
  def createRestExtendedProcessingUnitFromGsProcessingUnit(gsProcessingUnit: org.ralrario.admin.pu.ProcessingUnit): ExtendedProcessingUnit = {
    var disconnectedPartitionsCount: Option[Int] = None
    var naPartitionsCount: Option[Int] = None
    var unhealthyPartitionsCount: Option[Int] = None

    if (gsProcessingUnit.getType == ProcessingUnitType.STATEFUL) {
      val plannedBackupsNum = gsProcessingUnit.getNumberOfBackups
      val plannedNumberOfInstances = gsProcessingUnit.getPlannedNumberOfInstances
      val instancesCount = gsProcessingUnit.getInstances.length
      // Stateful units always get a state from calculatePartitionState, so the connected default
      // only covers a None state.
      val partitionsStateCountInfo = gsProcessingUnit.getPartitions.map(p => calculatePartitionState(gsProcessingUnit, p)._1.getOrElse(AVAILABILITY_CONNECTED_STATE))
      val grouppedPartitionsCounts: Map[String, Int] = partitionsStateCountInfo.groupBy(identity).map(t => (t._1, t._2.length))
      val naAndDisconnectedPartitionsCountLocal: Int = grouppedPartitionsCounts.getOrElse(AVAILABILITY_NA_AND_DISCONNECTED_STATE, 0)
      val disconnectedPartitionsCountLocal: Int = grouppedPartitionsCounts.getOrElse(AVAILABILITY_DISCONNECTED_STATE, 0)
      val naPartitionsCountLocal: Int = grouppedPartitionsCounts.getOrElse(AVAILABILITY_NA_STATE, 0)
      val unhealthyPartitionsCountLocal: Int = grouppedPartitionsCounts.getOrElse(AVAILABILITY_UNHEALTHY_STATE, 0)

      // Partitions that are both n/a and disconnected are added to both the disconnected and the
      // n/a totals.
      disconnectedPartitionsCount = Some(disconnectedPartitionsCountLocal + naAndDisconnectedPartitionsCountLocal)
      // When some partitions are n/a and no backups are planned, the count is the number of
      // missing instances instead. For example, 4 planned and 3 running give 1.
      naPartitionsCount = Some(if (naPartitionsCountLocal > 0 && plannedBackupsNum == 0) plannedNumberOfInstances - instancesCount else naPartitionsCountLocal + naAndDisconnectedPartitionsCountLocal)
      unhealthyPartitionsCount = Some(unhealthyPartitionsCountLocal)

    } else {
      val plannedNumberOfInstances = gsProcessingUnit.getPlannedNumberOfInstances
      val actualNumOfInstances = gsProcessingUnit.getInstances.length
      naPartitionsCount = Some(plannedNumberOfInstances - actualNumOfInstances)
      if (actualNumOfInstances > plannedNumberOfInstances) unhealthyPartitionsCount = Some(actualNumOfInstances - plannedNumberOfInstances)
    }

    val puLabelDetails: (Option[String], Option[String]) = calculateProcessingUnitLabelDetails(gsProcessingUnit)

    val internalGsProcessingUnit = gsProcessingUnit.asInstanceOf[InternalProcessingUnit]
    // Type and status are lower-cased enum names, and the quiesce details pass through the
    // implicit conversion defined above.
    new ExtendedProcessingUnit(gsProcessingUnit.getName, gsProcessingUnit.getType.toString.toLowerCase, puLabelDetails._1, puLabelDetails._2,
      gsProcessingUnit.getArchiveName, DeploymentServiceUtils.createDeploymentTopology(internalGsProcessingUnit),
      createDeploymentSLA(gsProcessingUnit), getSpaceNames(gsProcessingUnit),
      gsProcessingUnit.canDecrementInstance,
      gsProcessingUnit.getStatus.toString.toLowerCase,
      gsProcessingUnit.getQuiesceDetails,
      getProcessingUnitInstancesIds(gsProcessingUnit),
      disconnectedPartitionsCount, naPartitionsCount, unhealthyPartitionsCount)
  }

  /**
   * Every SLA field is wrapped in Some, even when the underlying collection is empty.
   */
  def createDeploymentSLA(pu: org.ralrario.admin.pu.ProcessingUnit): ProcessingUnitSLA = ProcessingUnitSLA(
    Some(pu.isRequiresIsolation),
    Some(pu.getRequiredContainerZones.getZones.asScala.toList),
    Some(pu.getPrimaryZones.asScala.toList),
    Some(pu.getMaxInstancesPerVM),
    Some(pu.getMaxInstancesPerMachine))

  /**
   * Instance ids are sorted as strings.
   */
  private def getProcessingUnitInstancesIds(gsProcessingUnit: org.ralrario.admin.pu.ProcessingUnit): List[String] =
    gsProcessingUnit.getInstances.map(processingUnitInstance => processingUnitInstance.getId).toList.sorted

  private def getSpaceNames(processingUnit: org.ralrario.admin.pu.ProcessingUnit): List[String] =
    processingUnit.getSpaces.map(space => space.getName).toList.sorted

  /**
   * Reports the size of the RestAdmin proxy pool's map and its proxy counter.
   */
  def getProxyPoolStatistic(): ProxyStatistics = {
    val pool = admin.asInstanceOf[RestAdmin].getPool
    ProxyStatistics(pool.getHashMapSize, pool.getProxyCounter)
  }

  /**
   * Converts the cluster topology's partition-to-chunks map into integer keys and chunk lists, and
   * adds the topology's generation, schema, instance count and backup count.
   */
  def getProcessingUnitChunksMap(id: String, generation: Int): Try[Topology] = {
    DeploymentServiceUtils.getGsProcessingUnitById(id, admin) match {
      case Success(pu) => {
        val topology = pu.asInstanceOf[InternalProcessingUnit].getClusterTopology
        val entries = topology.getPartitionsToChunksMap.entrySet
        val partitionsMapping = entries.asScala.toList.map(entry => PartitionChunks(Some(entry.getKey.toInt), Some(entry.getValue.asScala.toList.map(_.toInt))))
        Success(Topology(Some(topology.getGeneration), Some(topology.getSchema), Some(topology.getNumberOfInstances), Some(topology.getNumberOfBackups), Some(partitionsMapping)))
      }
      case Failure(e) => Failure(e)
    }
  }

  // Calculates the availability state of a partition and, when it is not connected, the reason.
  // Only stateful processing units are evaluated; for other types both values are None.
  //     - connected: all planned instances are up and no backups are planned, or a single
  //       non-suspended primary with the planned backup (if any) non-suspended and no instance in None mode
  //     - suspended: the processing unit is being scaled in or out
  //     - unhealthy: instances in None mode without a primary, primaries in an unexpected number,
  //       or any other unexpected combination ("Unhealthy partition")
  //     - disconnected: a single non-suspended primary whose backup is missing, suspended or duplicated
  //     - na / na_and_disconnected (when backups are planned): no primary, a suspended primary,
  //       or missing instances when no backups are planned
  def calculatePartitionState(pu: org.ralrario.admin.pu.ProcessingUnit, partition: org.ralrario.admin.pu.ProcessingUnitPartition): (Option[String],Option[String]) = {
    // Non-stateful units skip the whole evaluation and get (None, None).
    if (pu.getType == ProcessingUnitType.STATEFUL) {
      val plannedInstancesNumber = pu.getPlannedNumberOfInstances
      val plannedBackupsNumber = pu.getNumberOfBackups
      val instances = partition.getInstances
      // A partition with all planned instances present and no planned backups is connected without
      // inspecting modes or suspension.
      if (plannedInstancesNumber == instances.length && plannedBackupsNumber == 0) {
        return (Some(AVAILABILITY_CONNECTED_STATE), None)
      }
      // Instances without a space instance are counted in no mode.
      val allSpaceInstances = instances.map(_.getSpaceInstance())
      val primaryInstances = allSpaceInstances.filter(instance => instance != null && instance.getMode == SpaceMode.PRIMARY)
      val backupInstances = allSpaceInstances.filter(instance => instance != null && instance.getMode == SpaceMode.BACKUP)
      val noneInstances = allSpaceInstances.filter(instance => instance != null && instance.getMode == SpaceMode.NONE)

      val primaryInstancesCount = primaryInstances.length
      val backupInstancesCount = backupInstances.length
      val noneInstancesCount = noneInstances.length
      val primarySpaceInstanceOption = primaryInstances.headOption
      val backupSpaceInstanceOption = backupInstances.headOption
      var primarySuspendType: SuspendType = null
      var backupSuspendType: SuspendType = null
      // A suspend type stays null when there is no primary or no backup; compared with
      // SuspendType.NONE, null counts as suspended.
      if (primarySpaceInstanceOption.orNull != null) primarySuspendType = primarySpaceInstanceOption.orNull.getSuspendInfo.getSuspendType
      if (backupSpaceInstanceOption.orNull != null) backupSuspendType = backupSpaceInstanceOption.orNull.getSuspendInfo.getSuspendType

      logger.debug(s"--- calculatePartitionState, puName:${pu.getName}, pu type:${pu.getType}, partition id:${partition.getPartitionId}, backupInstancesCount=$backupInstancesCount, plannedBackupsNumber=$plannedBackupsNumber, primaryInstancesCount=$primaryInstancesCount, primarySuspendType=$primarySuspendType, backupSuspendType=$backupSuspendType, instances:${pu.getInstances.length}")

      // neither a complete partition without backups nor exactly one planned, non-suspended backup
      val unexpectedBackupState = (0 != backupInstancesCount || 0 != plannedBackupsNumber || plannedInstancesNumber != instances.length) &&
        (1 != backupInstancesCount || 1 != plannedBackupsNumber || backupSuspendType != SuspendType.NONE)

      // Connected requires exactly one unsuspended primary, no instance in None mode, and a backup
      // state that matches the plan.
      if (!unexpectedBackupState && 1 == primaryInstancesCount && primarySuspendType == SuspendType.NONE && noneInstancesCount == 0) {
        logger.debug(s"Returned state:${AVAILABILITY_CONNECTED_STATE}")
        return (Some(AVAILABILITY_CONNECTED_STATE), None)
      }

      // The scaling checks run only after the connected check, so a healthy partition still
      // reports connected during scaling.
      val quiesceDetails = pu.getQuiesceDetails
      if (quiesceDetails != null && quiesceDetails.getDescription != null && quiesceDetails.getDescription.startsWith("SCALE IN")) {
        return (Some(AVAILABILITY_SUSPENDED_WHILE_SCALING_STATE), Some("Scale in operation in progress"))
      }
      if (quiesceDetails != null && quiesceDetails.getDescription != null && quiesceDetails.getDescription.startsWith("SCALE OUT")) {
        return (Some(AVAILABILITY_SUSPENDED_WHILE_SCALING_STATE), Some("Scale out operation in progress"))
      }

      // Instances in None mode with no primary mean no leader has been elected yet.
      if (noneInstancesCount > 0 && primaryInstancesCount == 0) {
        logger.debug(s"Returned state:${AVAILABILITY_UNHEALTHY_STATE}, [Unresolved leadership status]")
        return (Some(AVAILABILITY_UNHEALTHY_STATE), Some("Unresolved leadership status"))
      }

      // With a single unsuspended primary and planned backups, the backup is examined. For
      // example, with one planned backup and no running backup the result is disconnected with "No
      // backup".
      if (1 == primaryInstancesCount && SuspendType.NONE == primarySuspendType && 0 < plannedBackupsNumber) {
        if (backupInstancesCount < plannedBackupsNumber) {
          return (Some(AVAILABILITY_DISCONNECTED_STATE), Some("No backup"))
        }
        if (1 == backupInstancesCount && SuspendType.NONE != backupSuspendType) {
          return (Some(AVAILABILITY_DISCONNECTED_STATE), Some(s"Backup is in ${backupSuspendType} state"))
        }
        if (1 < backupInstancesCount) {
          return (Some(AVAILABILITY_DISCONNECTED_STATE), Some(s"${backupInstancesCount} backups"))
        }
      } else {
        // No primary at all makes the partition n/a, or n/a and disconnected when backups are
        // planned.
        if (0 == primaryInstancesCount) {
          return (Some(calculateNaAvailabilityState(plannedBackupsNumber)), Some("No primary"))
        }
        if (1 == primaryInstancesCount && SuspendType.NONE != primarySuspendType) {
          return (Some(calculateNaAvailabilityState(plannedBackupsNumber)), Some(s"Instance is in ${primarySuspendType} state"))
        }
        // Reached without backups planned or running only when fewer or more instances than
        // planned exist.
        if (0 == backupInstancesCount && 0 == plannedBackupsNumber && plannedInstancesNumber != instances.length) {
          return (Some(calculateNaAvailabilityState(plannedBackupsNumber)), Some("Not all partitions are available"))
        }
        // Two primaries give unhealthy with the reason "2 primaries".
        if (0 < primaryInstancesCount) {
          return (Some(AVAILABILITY_UNHEALTHY_STATE), Some(s"${primaryInstancesCount} primaries"))
        }
      }
      // Reached, for example, with one healthy primary and one healthy backup when another
      // instance is in None mode.
      logger.debug(s"Returned state:${AVAILABILITY_UNHEALTHY_STATE}")
      return (Some(AVAILABILITY_UNHEALTHY_STATE), Some("Unhealthy partition"))
    }
    (None, None)
  }

  /**
   * Planned backups mean a missing primary also leaves the partition without redundancy, hence the
   * combined state.
   */
  def calculateNaAvailabilityState(plannedBackupsNumber: Int): String = {
    if (plannedBackupsNumber > 0) AVAILABILITY_NA_AND_DISCONNECTED_STATE else AVAILABILITY_NA_STATE
  }


  /**
   * Calculate the label and label type of a stateful pu from the service details of its first instance:
   *   - "memoryxtend" with "offheap": an OffHeap service is present
   *   - "memoryxtend" with "rocksdb": a RocksDB service is present
   * Otherwise both are None.
   */
  def calculateProcessingUnitLabelDetails(processingUnit: org.ralrario.admin.pu.ProcessingUnit): (Option[String],Option[String]) = {
    // Only the first instance's service details are checked. When both services are present,
    // OffHeap wins.
    if (processingUnit.getType == ProcessingUnitType.STATEFUL) {
      val puInstances = processingUnit.getInstances
      if (puInstances.nonEmpty) {
        val puInstance = puInstances(0)
        val serviceDetails = puInstance.getServiceDetailsByServiceId
        val offHeap = serviceDetails.get("OffHeap")
        val rocksDb = serviceDetails.get("RocksDB")
        logger.debug(s"From service details, pu=${processingUnit.getName}, offHeap=$offHeap, rocksDb=$rocksDb")
        if (offHeap != null) {
          return (Some(ProcessingUnitLabel.MEMORYXTEND.toString), Some(ProcessingUnitLabelType.OFFHEAP.toString))
        }
        else if (rocksDb != null) {
          return (Some(ProcessingUnitLabel.MEMORYXTEND.toString), Some(ProcessingUnitLabelType.ROCKSDB.toString))
        }
      }
    }
    (None, None)
  }

  /**
   * Reports the resource limits of the first container in the stateful set's pod template. Outside
   * Kubernetes, or when the set does not exist, the result is a Failure.
   */
  def getResourcesStatefulSet(statefulSetName: String): Try[JMap[String,Quantity]] = {
    if (DeploymentServiceUtils.isKubernetes) {
      DeploymentServiceUtils.doesStatefulSetExist(statefulSetName) match {
        case Success(true) =>
          Success(KubernetesUtils.getInstance().getStatefulSet(statefulSetName).getSpec.getTemplate.getSpec.getContainers.get(0).getResources.getLimits)
        case Success(false) => Failure(new IdNotFoundException(s"Did not find statefulSet [$statefulSetName]"))
        case Failure(e) => Failure(e)
      }
    }
    else Failure(new CouldNotPerformOperationException("Applicable only in Kubernetes environment"))
  }

  /**
   * partitionIds must be Some; None throws NoSuchElementException from get. Filters the service's
   * stateful sets down to those for the listed partitions.
   */
  def getStatefulSetHashSet(puName: String, partitionIds: Option[List[String]]): JHashSet[V1StatefulSet] = {
    val list: JList[V1StatefulSet] = getStatefulSetOfService(puName)
    KubernetesUtils.getInstance().getStatefulSetsFromPartitionIdsHashSet(list, partitionIds.get.asJava)
  }

  /**
   * Returns the stateful sets that the Kubernetes helper associates with the service name.
   */
  def getStatefulSetOfService(serviceName: String): JList[V1StatefulSet] = KubernetesUtils.getInstance().getServiceStatefulSets(serviceName)

}
