/*
 * Maps REST endpoints for hosts and containers onto HostService, one delegating call per endpoint.
 * Most methods pass the service result through getOrThrow, so callers get the plain value instead
 * of the service's wrapper. The two list methods without getOrThrow return the service's list as
 * is. Container kill, restart and start pass RequestInfo in a second argument list.
 */
package com.mileren.manager.rest.delegators

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.requests.RequestInfo
import com.mileren.manager.rest.service.HostService
import com.mileren.manager.rest.util.JavaScalaUtil.getOrThrow
import java.util

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._

class HostApiDelegator(var hostService: HostService) {

  def getAllHosts: util.List[Host] = {
    hostService.getAllHosts
  }

  def getContainersOfHostById(id: String): util.List[ProcessingUnitInstanceContainer] = {
    // The unwrapped result is a Scala collection, so asJava turns it into the java.util.List the
    // signature declares.
    getOrThrow(hostService.getContainersOfHostById(id)).asJava
  }

  def getHost(id: String): Host = {
    getOrThrow(hostService.getHost(id))
  }

  def getHostDetailsOs(id: String): OperatingSystemDetails = {
    getOrThrow(hostService.getHostDetailsOs(id))
  }

  def getHostStatisticsOs(id: String): OperatingSystemStatistics =  {
    getOrThrow(hostService.getHostStatisticsOs(id))
  }

  def containersGet(): util.List[ProcessingUnitInstanceContainer] = {
    hostService.getContainers
  }

  def containersIdDelete(id: String, requestInfo: RequestInfo): String = {
    // Returns the String the service gives for the kill.
    getOrThrow(hostService.killContainer(id)(requestInfo))
  }

  def containersIdGet(id: String): ProcessingUnitInstanceContainer = {
    getOrThrow(hostService.getContainer(id))
  }

  def containersIdRestartPost(id:String, requestInfo: RequestInfo): String = {
    getOrThrow(hostService.restartContainer(id)(requestInfo))
  }

  def containersPost(details: CreateContainerRequest, requestInfo: RequestInfo): String = {
    // Only host, memory, zone and vmArguments are taken from details; other request fields are not
    // forwarded.
    getOrThrow(hostService.startContainer(details.host, details.memory, details.zone, details.vmArguments)(requestInfo))
  }

  def containersIdDetailsJvmGet(id: String): JvmDetails = {
    getOrThrow(hostService.getContainerVirtualMachineDetails(id))
  }

  def containersIdDetailsTransportGet(id: String): TransportDetails = {
    getOrThrow(hostService.getContainerTransportDetails(id))
  }

  def containersIdStatisticsJvmGet(id: String): JvmStatistics = {
    getOrThrow(hostService.getContainerVirtualMachineStatistics(id))
  }

  def containersIdStatisticsTransportGet(id: String): TransportStatistics = {
    getOrThrow(hostService.getContainerTransportStatistics(id))
  }

  def hostsIdLogLevelPost(host: String, pid: String, log: String, level: String): String =  {
    // Arguments reach setLogLevel in the same order: host, pid, log name, level.
    getOrThrow(hostService.setLogLevel(host, pid, log, level))
  }

}
