/*
 * Runs a processing-unit deployment as a tracked request. start schedules a runnable on the admin,
 * which deploys the configuration through the driver, records the planned instance count,
 * registers an event listener and then completes a future. The listeners tally per-instance
 * outcomes in atomic counters, which tryComplete reads when it is polled. Once the future is done,
 * the request ends with the deploy exception, an undeploy abort, success when every planned
 * instance succeeded, or an error that counts the failed and pending instances.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{CompletableFuture, ExecutionException}

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import grizzled.slf4j.Logger
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.internal.driver.{ElasticGridAdminDriver, KubernetesAdminDriver}
import org.ralrario.admin.pu._
import org.ralrario.admin.pu.events.{ProcessingUnitInstanceAddedEventListener, ProcessingUnitInstanceProvisionStatusChangedEvent, ProcessingUnitInstanceProvisionStatusChangedEventListener}
import org.ralrario.admin.pu.topology.ProcessingUnitConfigHolder

class DeployRequest(info: RequestInfo, admin: DefaultAdmin, puConfigHolder: ProcessingUnitConfigHolder) extends RequestWrapper(info) {

  private val logger: Logger = Logger(getClass)
  private val instanceCount = new AtomicInteger()
  private val success = new AtomicInteger()
  private val failed = new AtomicInteger()
  private val pending = new AtomicInteger()

  class ProcessingUnitInstanceProvisionStatusListener extends ProcessingUnitInstanceProvisionStatusChangedEventListener {
    override def processingUnitInstanceProvisionStatusChanged(event: ProcessingUnitInstanceProvisionStatusChangedEvent): Unit = {
      val instanceId = toInstanceId(puConfigHolder.getName, event.getProcessingUnitInstanceName)
      val status = event.getNewStatus
      if(logger.isDebugEnabled)
        logger.debug(s"Got ProcessingUnitInstanceProvisionStatusChangedEvent for instance $instanceId with status $status")
      // ATTEMPT statuses are skipped, and putIfAbsent keeps only the first other status for each
      // instance id, so later changes for the same instance are not counted again.
      if(status != ProvisionStatus.ATTEMPT && properties.putIfAbsent(instanceId,status.toString) == null) {
        instanceCount.incrementAndGet()
        if(status == ProvisionStatus.SUCCESS)
          success.incrementAndGet()
        else if(status == ProvisionStatus.FAILURE)
          failed.incrementAndGet()
        else if(status == ProvisionStatus.PENDING)
          pending.incrementAndGet()
      }
    }
  }

  private val listener = new ProcessingUnitInstanceProvisionStatusListener
  class AddedEventListener extends ProcessingUnitInstanceAddedEventListener {
    override def processingUnitInstanceAdded(processingUnitInstance: ProcessingUnitInstance): Unit = {
      val instanceId = toInstanceId(puConfigHolder.getName, processingUnitInstance.getProcessingUnitInstanceName)
      if(logger.isDebugEnabled)
        logger.debug(s"Got ProcessingUnitInstanceAddedEvent for instance $instanceId")
      // With this listener every added instance counts as a success, so the failed and pending
      // counters stay at zero.
      instanceCount.incrementAndGet()
      success.incrementAndGet()
    }
  }
  private val instancesListener = new AddedEventListener

  /**
   * Both vars are written by the runnable on the admin's thread and read by tryComplete;
   * plannedNumOfInstances stays 0 until the deploy returns.
   */
  private var pu : ProcessingUnit = _
  private var plannedNumOfInstances : Int = _
  private val future = new CompletableFuture[Unit]

  override def start(): Unit = admin.scheduleAdminOperation(new DeployRequestRunnable)

  override def tryComplete(): Unit = {
    if(future.isDone){
      try{
        future.get()
      } catch {
        // A deploy exception is wrapped by the future, so its cause becomes the completion error.
        case ee : ExecutionException => setCompleted(ee.getCause)
      }
      if(pu != null && pu.getStatus == DeploymentStatus.UNDEPLOYED)
        setCompleted(new Exception("Deploy aborted because service was undeployed"))
      else if(instanceCount.get >= plannedNumOfInstances) {
        if (success.get == plannedNumOfInstances)
          setCompleted()
        else if (failed.get + pending.get > 0)
          setCompleted(new Exception(toErrorMessage(failed.get(), pending.get())))
      }
    }
  }

  override def close(): Unit = {
    if(pu != null)
      // Only the provision-status listener is removed here; the instance-added listener is not
      // removed.
      pu.getProcessingUnitInstanceProvisionStatusChanged.remove(listener)
  }

  private def toErrorMessage(failed:Integer, pending:Integer):String = {
    var desc = ""
    // With failed 2 and pending 1 the result is "2 instances have failed, and 1 instances are
    // pending (…)"; with both at zero it is an empty string.
    if (failed != 0)
      desc += failed + " instances have failed"
    if (pending != 0) {
      if (!desc.isEmpty)
        desc += ", and "
      desc += pending + " instances are pending (no suitable container available)"
    }
    desc
  }

  // Turns "name [i]" into "name~i" and "name.i [j]" into "name~i_j"
  private def toInstanceId(name: String, instanceName: String):String = {
    if(instanceName.startsWith(name + " ["))
      instanceName.replace(name + " [", name + "~").replace("]","")
    else if(instanceName.startsWith(name + "."))
      instanceName.replace(name + ".", name + "~").replace(" [","_").replace("]","")
    else
      // Names matching neither prefix are used unchanged as ids.
      instanceName
  }

  class DeployRequestRunnable extends Runnable {
    override def run(): Unit = {
      try {
        val driver = admin.waitForDriver
        pu = driver.deploy(puConfigHolder)
        plannedNumOfInstances = pu.getPlannedNumberOfInstances
        // Elastic-grid and Kubernetes drivers are tracked through instance-added events, and all
        // other drivers through provision-status events.
        driver match {
          case _ : ElasticGridAdminDriver | _ : KubernetesAdminDriver =>
            pu.getProcessingUnitInstanceAdded.add(instancesListener)
          case _ =>
            pu.getProcessingUnitInstanceProvisionStatusChanged.add(listener)
        }
        // The future completes only after the listener is registered and the planned count is set,
        // so tryComplete never compares counts before they exist.
        future.complete(Unit)
      }
      catch {
        case e : Exception =>
          future.completeExceptionally(e)
          logger.error("Couldn't deploy processing unit",e)
      }
    }
  }
}
