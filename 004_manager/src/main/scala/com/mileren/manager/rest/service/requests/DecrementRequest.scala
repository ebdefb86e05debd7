/*
 * Decrements one processing unit instance and completes when that instance, matched by uid, is
 * removed. A removal listener on the instance's processing unit completes the request as soon as
 * the event arrives. Otherwise tryComplete waits for the deadline, then reports success if the
 * instance is gone and failure if it remains.
 */
package com.mileren.manager.rest.service.requests

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.pu.ProcessingUnitInstance
import org.ralrario.admin.pu.events.ProcessingUnitInstanceRemovedEventListener

class DecrementRequest(info: RequestInfo, pui: ProcessingUnitInstance) extends RequestWrapper(info) {

  /**
   * Fixed at construction to one minute (60 * 1000 ms) ahead, not at start.
   */
  val deadline = System.currentTimeMillis() + (60 * 1000)
  var listener:ProcessingUnitInstanceRemovedEventListener = new ProcessingUnitInstanceRemovedEventListener() {
    override def processingUnitInstanceRemoved(removedPuiEvent: ProcessingUnitInstance): Unit = {
      if (removedPuiEvent.getUid.equals(pui.getUid)) {
        setCompleted()
      }
    }
  }

  override def start(): Unit = {
    statusUrl = Some(s"/pus")
    description = s"Decrement processing unit instance [${pui.getId}]"
    pui.getProcessingUnit.getProcessingUnitInstanceRemoved.add(listener)
    pui.decrement()
  }

  override def tryComplete(): Unit = {
    if(System.currentTimeMillis() > deadline){
      val terminated = !pui.getProcessingUnit.getInstances.exists(curPui => curPui.getUid.equals(pui.getUid))
      if(terminated) {
        setCompleted()
      }
      else {
        setCompleted(new Throwable(s"Failed to decrement processing unit instance [${pui.getId}]"))
      }
    }
  }

  override def close(): Unit = {
    // Setting the listener to null makes a second close do nothing.
    if(listener != null) {
      pui.getProcessingUnit.getProcessingUnitInstanceRemoved.remove(listener)
      listener = null
    }
  }
}
