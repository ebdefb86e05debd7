/*
 * Undeploys a processing unit asynchronously and finishes once three things have happened: the
 * undeploy future is done, the unit's removal event has arrived, and every instance counted at
 * construction is recorded as removed. start registers two listeners and launches undeployAsync.
 * Each listener event records its state and calls tryComplete. close detaches both listeners.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.ExecutionException

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import com.mileren.manager.rest.service.PuService
import org.ralrario.admin.internal.driver.{DrainMode, UndeployOptions}
import org.ralrario.admin.pu.events.{ProcessingUnitInstanceRemovedEventListener, ProcessingUnitRemovedEventListener}
import org.ralrario.admin.pu.{ProcessingUnit, ProcessingUnitInstance}

class UndeployRequest(info: RequestInfo,
                      pu: ProcessingUnit,
                      keepFile: Boolean,
                      drainMode: String,
                      drainTimeout: Option[Long],
                      puService: PuService) extends RequestWrapper(info) {

  private val puListener = new PuListener
  private val puInstanceListener = new PuInstanceListener
  /**
   * Captured at construction so tryComplete can compare it with the count of removed entries in
   * properties; with 3 instances it waits for 3 removed IDs.
   */
  private val numOfInstances = pu.getInstances.length
  private var future: java.util.concurrent.CompletableFuture[_] = _

  /**
   * Volatile so that a write from the removal listener is visible where tryComplete reads it.
   */
  @volatile var puRemoved = false

  override def start() = {
    description = s"Undeploy processing unit [${pu.getName}]"
    statusUrl = Some("/pus/" + pu.getName)

    // Add pu listener
    pu.getProcessingUnits.getProcessingUnitRemoved.add(puListener)

    // Add instance listener
    pu.getProcessingUnitInstanceRemoved.add(puInstanceListener)

    // Undeploy
    future = pu.undeployAsync(new UndeployOptions (
      if (drainMode == null) null else DrainMode.valueOf(drainMode.toUpperCase),
      if (drainTimeout.isEmpty) null else new java.lang.Long (drainTimeout.get)))
  }

  override def tryComplete() = {
    if (future.isDone) {
      try {
        future.get
      }
      catch {
        // An undeploy failure completes the request with the underlying cause rather than the
        // ExecutionException.
        case ee: ExecutionException => setCompleted(ee.getCause)
      }

      // With zero instances, the removal event alone is enough.
      if (puRemoved && properties.size >= numOfInstances) {
        // In cases where delete succeeded and no pu instances existed as part of the pu
        // (or partially existed but all instances managed to be added to properties map)
        setCompleted()
      }
    }
  }

  override def close() = {
    pu.getProcessingUnitInstanceRemoved.remove(puInstanceListener)
    pu.getProcessingUnits.getProcessingUnitRemoved.remove(puListener)
  }

  class PuListener() extends ProcessingUnitRemovedEventListener {

    override def processingUnitRemoved(processingUnit: ProcessingUnit): Unit = {
      if (processingUnit.getName.equals(pu.getName)) {
        // Delete file if required
        if (!keepFile) {
          // Only a named archive other than "datagrid" is deleted. A deletion failure completes
          // the request with that error, but the removal is still marked below.
          if (pu.getArchiveName != null && !pu.getArchiveName.isEmpty && !pu.getArchiveName.equals("datagrid")) {
            try {
              puService.deleteResource(pu.getArchiveName, false)
            }
            catch {
              case e: Exception => setCompleted(e)
            }
          }
        }

        puRemoved = true
        tryComplete()
      }
    }
  }

  class PuInstanceListener() extends ProcessingUnitInstanceRemovedEventListener {
    override def processingUnitInstanceRemoved(processingUnitInstance: ProcessingUnitInstance): Unit = {
      properties.put(processingUnitInstance.getId, "removed")
      tryComplete()
    }
  }

}
