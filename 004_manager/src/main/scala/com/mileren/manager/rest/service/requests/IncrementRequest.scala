/*
 * Asks a processing unit for one more instance and completes once that instance exists. The
 * expected instance id and name are fixed at construction from the planned instance count. `start`
 * registers an admin-wide provision listener and then calls `incrementInstance`. The listener
 * ignores every event except those for this unit's expected instance: a failure status completes
 * with an error, and success triggers the same instance lookup that `tryComplete` uses for
 * polling. `close` unregisters the listener.
 */
package com.mileren.manager.rest.service.requests

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.pu.events.{ProcessingUnitInstanceProvisionStatusChangedEvent, ProcessingUnitInstanceProvisionStatusChangedEventListener}
import org.ralrario.admin.pu.{ProcessingUnit, ProvisionStatus}

class IncrementRequest(info: RequestInfo, pu: ProcessingUnit)(implicit val admin: DefaultAdmin)
    extends RequestWrapper(info) {
  /**
   * This is read before `start` calls `incrementInstance`, so it names the instance the increment
   * adds; for example, a planned count of 2 gives id 3.
   */
  private val expectedNewInstanceId = pu.getPlannedNumberOfInstances + 1
  /**
   * Continuing the example, unit "orders" with id 3 gives "orders [3]", which is compared with the
   * instance name carried by provision events.
   */
  private val expectedNewInstanceName = pu.getName + " [" + expectedNewInstanceId + "]"

  val listener = new ProcessingUnitInstanceProvisionStatusChangedEventListener {
    override def processingUnitInstanceProvisionStatusChanged(event: ProcessingUnitInstanceProvisionStatusChangedEvent): Unit = {
      val puEvent = event.getProcessingUnit
      // Events for other units, or for other instances of this unit, fall through with no effect.
      if (puEvent.getName == pu.getName && expectedNewInstanceName == event.getProcessingUnitInstanceName) {
        event.getNewStatus match {
          // The provision is still in progress, so the request stays open.
          case ProvisionStatus.ATTEMPT =>
          case ProvisionStatus.FAILURE => setCompleted(new Throwable(event.getProvisionFailure.getFailureReason))
          case ProvisionStatus.PENDING => setCompleted(new Throwable(event.getProvisionFailure.getFailureReason))
          // Success alone does not complete the request; the instance must also be visible in the
          // admin's processing unit list.
          case ProvisionStatus.SUCCESS => checkIfIncremented()
        }
      }
    }
  }

  override def start(): Unit = {
    // The listener is registered before the increment so that status events raised during the call
    // are not missed.
    admin.addEventListener(listener)
    description = "Increment instances of processing unit [" + pu.getName + "]"
    pu.incrementInstance()
  }

  override def tryComplete(): Unit = {
    checkIfIncremented()
  }

  override def close(): Unit = {
    if (listener != null) {
      admin.removeEventListener(listener)
    }
  }

  private def checkIfIncremented(): Unit = {
    val updatedPu = admin.getProcessingUnits.getProcessingUnit(pu.getName)
    // The match is on instance id; `None` leaves the request pending until a later event or poll.
    val optNewPui = updatedPu.getInstances.find { currPui => currPui.getInstanceId == expectedNewInstanceId }
    optNewPui match {
      // The completion message is the new instance's REST path, such as
      // /pus/orders/instances/<id>.
      case Some(newPui) => setCompleted(message = s"/pus/${pu.getName}/instances/${newPui.getId}")
      case None =>
    }
  }

}
