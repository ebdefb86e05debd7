/*
 * Starts a new container through the machine's grid service agent and completes once a container
 * with the agent id returned by the start call appears. start builds the description, registers
 * the added-container listener, then launches the container. Both tryComplete polling and the
 * listener's add events can finish the request with a /containers/<id> status URL, and close
 * unregisters the listener.
 */
package com.mileren.manager.rest.service.requests

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.AdminException
import org.ralrario.admin.gsa.GridServiceContainerOptions
import org.ralrario.admin.gsc.GridServiceContainer
import org.ralrario.admin.gsc.events.GridServiceContainerAddedEventListener
import org.ralrario.admin.internal.gsa.DefaultGridServiceAgent
import org.ralrario.admin.machine.Machine

import scala.collection.JavaConverters._

class CreateContainerRequest(info: RequestInfo, machine: Machine, memory: Option[String], zone: Option[String], vmOptions: Option[List[String]])
  extends RequestWrapper(info){

  /**
   * Stays -1 until start stores the id returned by internalStartGridService; if that call throws
   * AdminException, the request completes with that exception instead.
   */
  var agentId:Integer = -1

  override def start(): Unit = {
    description = s"Create container on host ${machine.getHostName}"
    if (memory.isDefined) description += s" with memory=${memory.get}"
    if (zone.isDefined) description += s" with zone=${zone.get}"
    if (vmOptions.isDefined) description += s" with vmOptions=${vmOptions.get}"

    val gridServiceAgent = machine.getGridServiceAgent.asInstanceOf[DefaultGridServiceAgent]
    // Registered before the launch so an add event fired right after the start call is still seen.
    gridServiceAgent.getGridServiceContainers.getGridServiceContainerAdded.add(listener)

    val containerOptions = GridServiceContainerOptions.builder()
      .memory(memory.getOrElse(""))
      .zone(zone.getOrElse(""))
      .vmOptions(vmOptions.getOrElse(List.empty).asJava)
      .build()

    try {
      agentId = gridServiceAgent.internalStartGridService(containerOptions)
    }
    catch {
      case e: AdminException => setCompleted(e)
    }
  }

  override def tryComplete(): Unit = {
    val list = machine.getGridServiceAgent.getGridServiceContainers.asScala.filter(_.getAgentId == agentId).toList
    // Exactly one matching container completes the request; zero or several leave it pending for
    // the next poll.
    if(list.size == 1) {
      val statusUrl = s"/containers/${list.head.getId}"
      setCompleted(statusUrl = statusUrl)
    }
  }

  override def close(): Unit = machine.getGridServiceAgent.getGridServiceContainers.getGridServiceContainerAdded.remove(listener)

  val listener = new GridServiceContainerAddedEventListener {

    override def gridServiceContainerAdded(gridServiceContainer: GridServiceContainer): Unit = {
      if(gridServiceContainer.getAgentId == agentId){
        val statusUrl = s"/containers/${gridServiceContainer.getId}"
        setCompleted(statusUrl = statusUrl)
      }
    }
  }
}
