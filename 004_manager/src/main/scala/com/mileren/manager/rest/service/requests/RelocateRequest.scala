/*
 * Relocates one processing unit instance, either to a given container or to one the platform
 * picks, and judges success by where the instance with the same id appears next. A lifecycle
 * listener, registered in start and removed in close, reacts to added and removed events.
 * tryComplete applies the same check by scanning the unit's current instances. removedFromOldGsc,
 * shared between the listener and checkIfRelocated, turns a reappearance in the origin container
 * into a failure.
 */
package com.mileren.manager.rest.service.requests

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.gsc.GridServiceContainer
import org.ralrario.admin.pu.{ProcessingUnit, ProcessingUnitInstance}
import org.ralrario.admin.pu.events.ProcessingUnitInstanceLifecycleEventListener

class RelocateRequest(info: RequestInfo, pui: ProcessingUnitInstance, gsc: Option[GridServiceContainer]) extends RequestWrapper(info) {
  private val pu: ProcessingUnit = pui.getProcessingUnit
  private val originGsc = pui.getGridServiceContainer
  /**
   * Set once a removal event matches the original uid, and never reset.
   */
  private var removedFromOldGsc = false
  var listener: ProcessingUnitInstanceLifecycleEventListener = new ProcessingUnitInstanceLifecycleEventListener {
    override def processingUnitInstanceAdded(eventProcessingUnitInstance: ProcessingUnitInstance): Unit = {
      // Added events are matched by instance id, while removals are matched by the original uid.
      if (eventProcessingUnitInstance.getId.equals(pui.getId)) {
        checkIfRelocated(eventProcessingUnitInstance.getGridServiceContainer)
      }
    }

    override def processingUnitInstanceRemoved(eventProcessingUnitInstance: ProcessingUnitInstance): Unit = {
      if (eventProcessingUnitInstance.getUid.equals(pui.getUid)) {
        removedFromOldGsc = true
      }
    }
  }

  override def start(): Unit = {
    // Registering before relocate means events raised by the relocation itself are not missed.
    pu.addLifecycleListener(listener)
    // An empty string stands in for the container id when the instance currently has none.
    val currGsc = if (pui.getGridServiceContainer == null) "" else pui.getGridServiceContainer.getId
    gsc match {
      case None =>
        description = s"Relocating processing unit instance [${pui.getId}] from [${currGsc}]"
        pui.relocate()
      case Some(container) =>
        description = s"Relocating processing unit instance [${pui.getId}] from [${currGsc}] to [${container.getId}]"
        pui.relocate(container)
    }
  }

  override def tryComplete(): Unit = {
    // If no instance with that id exists yet, nothing is decided on this poll.
    val optCurrPui = pu.getInstances.find(currPui => currPui.getId.equals(pui.getId))
    optCurrPui match {
      case Some(currPui) => checkIfRelocated(currPui.getGridServiceContainer)
      case None => //ignore
    }
  }

  override def close(): Unit = {
    // The null check makes a second close a no-op.
    if (listener != null) {
      pu.removeLifecycleListener(listener)
      listener = null
    }
  }

  private def checkIfRelocated(currentGsc: GridServiceContainer): Unit = {
    // Still in the origin container means failure only if the instance was removed from it
    // earlier; otherwise keep waiting. Elsewhere with a target given: completed if it is that
    // target, failure if not. Elsewhere with no target: completed.
    if (originGsc.getUid.equals(currentGsc.getUid)) {
      if (removedFromOldGsc) {
        setFailure()
      }
      //else ignore
    } else {
      if (gsc.isDefined && gsc.get.getUid.equals(currentGsc.getUid)) {
        setCompleted(message = s"/pus/${pui.getProcessingUnit.getName}/instances/${pui.getId}")
      } else if (gsc.isDefined) {
        setFailure()
      } else {
        // No target container was requested and the instance moved away from the original one
        setCompleted(message = s"/pus/${pui.getProcessingUnit.getName}/instances/${pui.getId}")
      }
    }
  }

  private def setFailure(): Unit = {
    // For example: "Failed to relocate processing unit instance [x] from [a] to [b]". The " to
    // [...]" part appears only when a target was requested.
    val suffixError = if (gsc.isDefined) s" to [${gsc.get.getId}]" else ""
    setCompleted(new Throwable(s"Failed to relocate processing unit instance [${pui.getId}] from [${originGsc.getId}]" + suffixError))
  }
}
