/*
 * Presents the machines and grid service containers known to the admin handle as REST model
 * objects, and turns container start, kill and restart calls into submitted requests. Each lookup
 * goes through getMachineById or getGscById, and a miss becomes a Failure holding
 * IdNotFoundException. The implicit converters map admin types to model case classes, sometimes
 * applied silently where a Try of a model type is built. Lifecycle calls hand request objects to
 * requestManager and return whatever it reports. Dump methods collect dump providers and delegate
 * to ServicesDumpUtils.
 */
package com.mileren.manager.rest.service

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.service.requests._
import com.mileren.manager.rest.util.ServicesDumpUtils._
import grizzled.slf4j.Logger
import org.ralrario.admin.dump.DumpProvider
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.machine.Machine
import org.ralrario.admin.os.{OperatingSystem, OperatingSystemStatistics => JavaOSStats}
import org.ralrario.admin.gsc.GridServiceContainer

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * Both collaborators are implicit constructor parameters, so the service can be built wherever an
 * admin and a request manager are already in implicit scope.
 */
class HostService(implicit val admin: DefaultAdmin, implicit val requestManager: RequestManager) {

  val logger = Logger(this.getClass)

  val LAST_FETCH_ROWS_NUMBER = 3000

  /**
   * Builds a Host from the machine's host name and address plus the ids of the containers
   * currently on it; a machine with no containers gives an empty id list.
   */
  implicit def gsMachineToRestHost(gsMachine: Machine) = {
    Host(gsMachine.getHostName, gsMachine.getHostAddress, gsMachine.getGridServiceContainers.getContainers.map(gsc => gsc.getId).toList)
  }

  /**
   * Details are fetched once and reused, while vendor fields go through getVendorDetails on each
   * access. getHostDetailsOs relies on this conversion being implicit, since it wraps a raw
   * OperatingSystem in Success.
   */
  implicit def gsOperatingSystemToRestOperatingSystem(javaOS: OperatingSystem) = {
    val javaOSDetails = javaOS.getDetails
    OperatingSystemDetails(javaOS.getUid, javaOSDetails.getName, javaOS.getTimeDelta,
      javaOS.getCurrentTimeInMillis, javaOSDetails.getArch, javaOSDetails.getVersion, javaOSDetails.getAvailableProcessors,
      javaOSDetails.getTotalSwapSpaceSizeInBytes, javaOSDetails.getTotalPhysicalMemorySizeInBytes,
      javaOSDetails.getHostName, javaOSDetails.getHostAddress,
      javaOSDetails.getVendorDetails.getVendor,
      javaOSDetails.getVendorDetails.getVendorCodeName, javaOSDetails.getVendorDetails.getVendorName, javaOSDetails.getVendorDetails.getVendorVersion
    )
  }

  /**
   * The JVM pid arrives as a long and is narrowed with toInt to fit the model. The zones and
   * hosted instance ids are copied into immutable Scala lists.
   */
  implicit def gscToDeploymentInstance(gsc: GridServiceContainer) = {
    ProcessingUnitInstanceContainer(gsc.getId, gsc.getVirtualMachine.getDetails.getPid.toInt,gsc.getExactZones.getZones.asScala.toList,
      gsc.getProcessingUnitInstances.map( instance => instance.getId ).toList)
  }

  /**
   * Used implicitly by getHostStatisticsOs, which passes the raw admin statistics object where the
   * model type is expected.
   */
  implicit def javaOSStatsToRestOSStats(javaStats: JavaOSStats) = {
    OperatingSystemStatistics(javaStats.getTimestamp, javaStats.getAdminTimestamp, javaStats.getFreeSwapSpaceSizeInBytes,
      javaStats.getFreePhysicalMemorySizeInBytes, javaStats.getActualFreePhysicalMemorySizeInBytes, javaStats.getPhysicalMemoryUsedPerc,
      javaStats.getCpuPerc, javaStats.getCpuPercFormatted, javaStats.getActualMemoryUsed
    )
  }

  /**
   * Takes a snapshot of every machine the admin currently knows, in the order its collection
   * yields them.
   */
  def getAllHosts : List[Host] = {
    admin.getMachines.getMachines.map(machine => gsMachineToRestHost(machine)).toList
  }

  /**
   * A failed lookup is returned early as the same Failure, so the caller sees the "Did not find
   * host" message unchanged.
   */
  def getHost(id : String) : Try[Host] = {

    val machine = tryFindGsMachineById(id) match {
      case Success(machine) => machine
      case Failure(e) => return Failure(e)
    }

    Success(gsMachineToRestHost(machine))
  }

  /**
   * Lists containers across all machines; getContainersOfHostById narrows this to one machine.
   */
  def getContainers : List[ProcessingUnitInstanceContainer] = {
    return admin.getGridServiceContainers.getContainers.map(gsc => {
      gscToDeploymentInstance(gsc)
    }).toList
  }

  /**
   * The host id may be a host name or an address, as resolved by getMachineById.
   */
  def getContainersOfHostById(id : String) : Try[List[ProcessingUnitInstanceContainer]] = {
    val gsMachine = tryFindGsMachineById(id) match {
      case Success(gsMachine) => gsMachine
      case Failure(e) => return Failure(e)
    }

    return Success(gsMachine.getGridServiceContainers.getContainers.map(gsc => {
      gscToDeploymentInstance(gsc)
    }).toList)
  }

  /**
   * Container ids are matched exactly, so the case of the id matters here, unlike host names.
   */
  def getContainer(id : String) : Try[ProcessingUnitInstanceContainer] = {

    val containerOption = getGscById(id)

    containerOption match {
      case Some(gsc) => return Success(gscToDeploymentInstance(gsc))
      case None => return Failure(new IdNotFoundException(s"Did not find container [$id]"))
    }

  }

  /**
   * Only the host is checked before submitting. Memory, zone and vmOptions go into the request
   * unvalidated, and the returned Try comes straight from requestManager.submit.
   */
  def startContainer(hostId : String, memory: Option[String] = None, zone: Option[String] = None, vmOptions: Option[List[String]] = None)(implicit requestInfo : RequestInfo) : Try[String] = {

    val host = tryFindGsMachineById(hostId) match {
      case Success(host) => host
      case Failure(e) => return Failure(e)
    }

    requestManager.submit(new requests.CreateContainerRequest(requestInfo, host, memory, zone, vmOptions))
  }

  private def tryValidateHosts(hosts: List[String]): Try[Unit] = {
    if (hosts.isEmpty) {
      return Failure(new IdNotFoundException("Cannot start container without specifying hosts"))
    }

    val invalidHosts = hosts.filter( host => getMachineById(host).isEmpty)

    if (!invalidHosts.isEmpty) {
      return Failure(new IdNotFoundException(s"Invalid hosts: ${invalidHosts.mkString(",")}"))
    }

    Success(())
  }

  /**
   * The container is resolved first so the request carries the live container object, not just its
   * id.
   */
  def killContainer(containerId : String)(implicit requestInfo : RequestInfo) : Try[String] = {
    val containerOption = getGscById(containerId)

    containerOption match {
      case Some(gsc) => requestManager.submit(new KillContainerRequest(requestInfo, gsc))
      case None => return Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }
  }

  /**
   * Same resolution as killContainer; only the submitted request type differs.
   */
  def restartContainer(containerId : String)(implicit requestInfo : RequestInfo) : Try[String] = {
    val containerOption = getGscById(containerId)

    containerOption match {
      case Some(gsc) => requestManager.submit(new RestartContainerRequest(requestInfo, gsc))
      case None => return Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }
  }

  def getHostStatisticsOs(id : String) : Try[OperatingSystemStatistics] = {
    var gsMachine = tryFindGsMachineById(id) match {
      case Success(machine) => machine
      case Failure(e) => return Failure(e)
    }
    // getStatistics is converted to the model type by javaOSStatsToRestOSStats through the
    // declared return type.
    Success(gsMachine.getOperatingSystem.getStatistics)
  }

  def getHostDetailsOs(id : String) : Try[OperatingSystemDetails] = {
    var gsMachine = tryFindGsMachineById(id) match {
      case Success(machine) => machine
      case Failure(e) => return Failure(e)
    }
    Success(gsMachine.getOperatingSystem)
  }

  /**
   * Unlike details and statistics of the host OS, JVM details can be marked not available, which
   * is reported as its own exception type rather than an empty result.
   */
  def getContainerVirtualMachineDetails(containerId : String) : Try[JvmDetails] = {
    val containerOption = getGscById(containerId)
    var container = None : Option[GridServiceContainer]

    containerOption match {
      case Some(gsc) => container = Some(gsc)
      case None => return Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }

    // container.get cannot throw here because the None case has already returned.
    val vmDetails = container.get.getVirtualMachine.getDetails

    if (vmDetails.isNA) {
      return Failure(new VirtualMachineDetailsNotAvailableException(s"Virtual Machine Details is not available for container [$containerId]"))
    }

    // Input arguments, system properties and environment variables are copied into Scala
    // collections, so later changes on the Java side do not show through.
    Success(JvmDetails(vmDetails.getStartTime, vmDetails.getJmxUrl, vmDetails.getVmName, vmDetails.getVmVersion, vmDetails.getVmVendor
      , vmDetails.getPid, vmDetails.getInputArguments.toList, vmDetails.getBootClassPath, vmDetails.getClassPath, vmDetails.getMemoryHeapInitInBytes,
    vmDetails.getMemoryHeapMaxInBytes, vmDetails.getMemoryNonHeapInitInBytes, vmDetails.getMemoryNonHeapMaxInBytes,
      vmDetails.getSystemProperties.asScala.toMap, vmDetails.getEnvironmentVariables.asScala.toMap
    ))
  }

  /**
   * Follows the same lookup as the other container methods and maps the transport's address, bind
   * host, port, thread limits and SSL flag.
   */
  def getContainerTransportDetails(containerId : String) : Try[TransportDetails] = {
    val containerOption = getGscById(containerId)
    var container = None : Option[GridServiceContainer]

    containerOption match {
      case Some(gsc) => container = Some(gsc)
      case None => return Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }

    var transportDetails = container.get.getTransport.getDetails

    Success(TransportDetails(transportDetails.getHostAddress, transportDetails.getHostName, transportDetails.getBindHost,
      transportDetails.getPort, transportDetails.getMinThreads, transportDetails.getMaxThreads, transportDetails.isSslEnabled))
  }

  /**
   * Statistics carry their own not-available flag. When it is set, the call fails with
   * VirtualMachineStatisticsNotAvailableException instead of returning zeroed figures.
   */
  def getContainerVirtualMachineStatistics(containerId : String) : Try[JvmStatistics] = {
    val containerOption = getGscById(containerId)
    var container = None : Option[GridServiceContainer]

    containerOption match {
      case Some(gsc) => container = Some(gsc)
      case None => return Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }

    val vmStatistics = container.get.getVirtualMachine.getStatistics

    if (vmStatistics.isNA) {
      return Failure(new VirtualMachineStatisticsNotAvailableException(s"Virtual Machine statistics is not available for container [$containerId]"))
    }

    Success(JvmStatistics(vmStatistics.getTimestamp, vmStatistics.getUptime, vmStatistics.getMemoryHeapCommittedInBytes,
      vmStatistics.getMemoryHeapUsedInBytes, vmStatistics.getMemoryNonHeapCommittedInBytes, vmStatistics.getMemoryNonHeapUsedInBytes,
      vmStatistics.getThreadCount, vmStatistics.getPeakThreadCount, vmStatistics.getGcCollectionCount, vmStatistics.getGcCollectionTime))
  }

  /**
   * Mirrors the JVM statistics method for the transport layer, with a distinct exception when the
   * statistics are not available.
   */
  def getContainerTransportStatistics(containerId : String) : Try[TransportStatistics] = {

    val containerOption = getGscById(containerId)
    var container = None : Option[GridServiceContainer]

    containerOption match {
      case Some(gsc) => container = Some(gsc)
      case None => return Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }

    val transportStatistics = container.get.getTransport.getStatistics

    if (transportStatistics.isNA) {
      return Failure(new TransportStatisticsNotAvailableException(s"Transport Statistics is not available for container [$containerId]"))
    }

    Success(TransportStatistics(
      transportStatistics.getTimestamp, transportStatistics.getCompletedTaskCount, transportStatistics.getCompletedTaskPerSecond,
      transportStatistics.getActiveThreadsCount, transportStatistics.getActiveThreadsPerc, transportStatistics.getQueueSize
    ))
  }

  /**
   * getProcessingUnit can return null, so that case is checked before anything else. The file name
   * is built as prefix, processing unit name and current timestamp joined by hyphens.
   */
  def getProcessingUnitServicesDump(puName : String) : Try[ServicesDumpResultContainer] = {
    val pu = admin.getProcessingUnits.getProcessingUnit(puName)
    if (pu == null) {
      return Failure(new IdNotFoundException(s"Did not find processing unit [$puName]"))
    }
    val managingManager = pu.getManagingGridServiceManager
    val backupManagers = pu.getBackupGridServiceManagers
    val gridServiceContainers = pu.getGridServiceContainers

    // A HashSet is used so a provider reached more than once collapses to a single entry. The
    // managing and backup managers are each null-checked before being added.
    val dumpProviders = new java.util.HashSet[DumpProvider]()
    if (managingManager != null) {
      dumpProviders.add(managingManager)
    }
    if (backupManagers != null) {
      dumpProviders.addAll(backupManagers.toSeq)
    }
    dumpProviders.addAll(gridServiceContainers.toSeq)

    getGridServiceServicesDump(
      SERVICES_DUMP_PREFIX + "-" + puName + "-" + getFormattedCurrentDateTime(),
      admin,
      dumpProviders,
      logger.logger)
  }

  def getAllHostsServicesDump : ServicesDumpResultContainer = {
    // Requests a cluster-wide dump with the options from ServicesDumpUtils; downloadSize is called
    // on the result before download.
    var dumpResult = admin.generateDump("rest", null, getServicesDumpOptions():_*)
    dumpResult.downloadSize()

    var entityName = SERVICES_DUMP_PREFIX + "-allservices-" + getFormattedCurrentDateTime()
    var zipFile = getZipFile(entityName, true)

    // An AdminException during download is logged and swallowed, so the container below is still
    // returned with the zip file name even if the download did not complete.
    try
      dumpResult.download(zipFile, null)
    catch {
      case e: org.ralrario.admin.AdminException => if (logger.isErrorEnabled) logger.error(e)
    }

    new ServicesDumpResultContainer(zipFile.getName(), entityName)
  }

  /**
   * The dump name embeds the container JVM's pid, for example prefix-gsc-4321-timestamp, so dumps
   * of different containers get distinct names.
   */
  def getContainerServicesDump(containerId : String) : Try[ServicesDumpResultContainer] = {
    val containerOption = getGscById(containerId)

    containerOption match {
      case Some(gsc) => getGridServiceServicesDump(
        SERVICES_DUMP_PREFIX + "-gsc-" + gsc.getVirtualMachine().getDetails().getPid() + "-" +
          getFormattedCurrentDateTime(),
        admin,
        gsc,
        logger.logger)
      case None => Failure(new IdNotFoundException(s"Did not find container [$containerId]"))
    }
  }

  /**
   * Wraps getMachineById so every host-based method gets the same "Did not find host" failure.
   */
  private def tryFindGsMachineById(id : String) = {
    getMachineById(id) match {
      case Some(machine) => Success(machine)
      case None => Failure(new IdNotFoundException(s"Did not find host [$id]"))
    }
  }

  /**
   * The host name is compared case-insensitively and the address exactly, so "HOST1" finds a
   * machine named host1. The first match in iteration order wins.
   */
  private def getMachineById(id : String) : Option[Machine] = {
    return admin.getMachines.getMachines.find(m => m.getHostName.equalsIgnoreCase(id) || m.getHostAddress.equals(id))
  }

  /**
   * A linear scan over all containers with exact string equality on the id.
   */
  private def getGscById(id : String) : Option[GridServiceContainer] = {
    return admin.getGridServiceContainers.getContainers.find(gsc => gsc.getId.equals(id))
  }

   // The host may be a name or an address. The name is tried first, and the address lookup runs
   // only when no machine has that name.
   def setLogLevel(host: String, pid: String, log: String, level: String) : Try[String] = {

    def setLogLevelByHostname(): Try[String] = {
      // Option wraps the admin lookups because they can return null instead of throwing.
      Option(admin.getMachines.getMachineByHostName(host)) match {
        case Some(machine) => {
          // pid.toLong throws on a non-numeric pid such as "abc"; the outer try turns that into a
          // Failure instead of letting it escape.
          Option(machine.getVirtualMachineByPID(pid.toLong)) match{
            case Some(x) => {x.setLogLevel(log,level)
            Success("success")}
            case None => Failure(new IllegalArgumentException("Invalid PID" ))
          }
        }
        case None => setLogLevelByHostAddress()
      }
    }

    def setLogLevelByHostAddress() : Try[String]= {
      Option(admin.getMachines.getMachineByHostAddress(host)) match{
        case Some(machine) => {
          Option(machine.getVirtualMachineByPID(pid.toLong)) match{
            case Some(x) => {x.setLogLevel(log,level)
              Success("success")}
            case None => Failure(new IllegalArgumentException("Invalid PID"))
          }
        }
        // Reached only after both the name and the address lookup found nothing.
        case None => Failure(new IllegalArgumentException("Invalid host name or host address"))
      }
    }

    // The fallback to setLogLevelByHostAddress runs inside this try, so exceptions from either
    // path come back as a Failure.
    try{
      setLogLevelByHostname()
    }
    catch{
      case e: Exception => Failure(e)
    }

  }

}
