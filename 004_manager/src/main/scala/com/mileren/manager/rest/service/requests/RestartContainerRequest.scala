/*
 * Restarts a grid service container and completes when a new container appears on the same agent
 * with a different uid and a process id other than -1. An added-event listener, registered in
 * start and removed in close, applies this test to each new container. tryComplete applies the
 * same test by polling the agent's containers. An AdminException from restart completes the
 * request with that error.
 */
package com.mileren.manager.rest.service.requests

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.AdminException
import org.ralrario.admin.gsc.GridServiceContainer
import org.ralrario.admin.gsc.events.GridServiceContainerAddedEventListener

class RestartContainerRequest(info: RequestInfo, gsc: GridServiceContainer) extends RequestWrapper(info) {
  /**
   * Captured at construction, before the restart, so the replacement can be told apart by uid.
   */
  val oldUid: String = gsc.getUid
  val oldAgentId: Int = gsc.getAgentId

  val listener:GridServiceContainerAddedEventListener = new GridServiceContainerAddedEventListener {
    override def gridServiceContainerAdded(gridServiceContainer: GridServiceContainer): Unit = {
      val newUid = gridServiceContainer.getUid
      val newAgentId = gridServiceContainer.getAgentId
      if (newAgentId == oldAgentId && newUid != oldUid && gridServiceContainer.getVirtualMachine.getDetails.getPid != -1L) {
        setCompleted(message = s"/containers/${gridServiceContainer.getId}")
      }
    }
  }

  override def start(): Unit = {
    description = s"Restart container ${gsc.getId}"
    // The listener is attached before restart so an added event raised during the restart is seen.
    gsc.getGridServiceAgent.getGridServiceContainers.getGridServiceContainerAdded.add(listener)
    try {
      gsc.restart()
    } catch {
      case e: AdminException =>
        setCompleted(e)
    }
  }

  override def tryComplete(): Unit = {
    val containers = gsc.getGridServiceAgent.getGridServiceContainers.getContainers
    val containers1 = containers.
      filter(c => c.getAgentId == oldAgentId && c.getUid != oldUid && c.getVirtualMachine.getDetails.getPid != -1L)
    // Only exactly one matching container completes the request; zero or several leave it waiting
    // for the next poll.
    if(containers1.length == 1){
      setCompleted(message = s"/containers/${containers1(0).getId}")
    }
  }

  override def close(): Unit = {
    gsc.getGridServiceAgent.getGridServiceContainers.getGridServiceContainerAdded.remove(listener)
  }
}
