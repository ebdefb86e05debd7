/*
 * Kills a grid service container and completes once that container is gone from its agent's
 * container list. The agent and uid are captured at construction so they remain usable after the
 * container disappears. `start` registers a removal listener on the agent's containers and then
 * kills the container. An `AdminException` completes the request with that error. `tryComplete`
 * polls for absence by uid, and `close` unregisters the listener.
 */
package com.mileren.manager.rest.service.requests

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.AdminException
import org.ralrario.admin.gsa.GridServiceAgent
import org.ralrario.admin.gsc.events.GridServiceContainerRemovedEventListener
import org.ralrario.admin.gsc.GridServiceContainer

class KillContainerRequest(info: RequestInfo, gsc: GridServiceContainer)
    extends RequestWrapper(info) {

  val gridServiceAgent: GridServiceAgent = gsc.getGridServiceAgent
  val uid: String = gsc.getUid

  val listener: GridServiceContainerRemovedEventListener = new GridServiceContainerRemovedEventListener {
    override def gridServiceContainerRemoved(gridServiceContainer: GridServiceContainer): Unit = {
      // Removals of any other container under the same agent are ignored.
      if(gridServiceContainer.getUid == uid) {
        setCompleted()
      }
    }
  }

  override def start(): Unit = {
    description = s"Kill container ${gsc.getId}"
    statusUrl = Some("/containers")

    // The listener is added before `kill` so that a removal raised during the call is seen.
    gridServiceAgent.getGridServiceContainers().getGridServiceContainerRemoved().add(listener)

    try {
      gsc.kill()
    }
    catch {
      case e: AdminException =>
        setCompleted(e)
    }
  }

  override def tryComplete(): Unit = {
    val containers = gridServiceAgent.getGridServiceContainers.getContainers.filter(_.getUid == uid)
    // No container with this uid is left under the agent, so the kill has taken effect.
    if(containers.length == 0) {
      setCompleted()
    }
  }

  override def close(): Unit = {
    gridServiceAgent.getGridServiceContainers().getGridServiceContainerRemoved().remove(listener);
  }

}
