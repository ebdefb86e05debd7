/*
 * Runs a horizontal scale of a processing unit on its own single background thread and reports the
 * result through the request wrapper. start records the status URL, the description and the
 * cluster topology generation, then submits a task that calls scaleHorizontal with the target and
 * the optional memory and cpu values. tryComplete does nothing until that task has finished, so it
 * has to be called again until it completes the request. close stops the executor.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent._

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.internal.pu.InternalProcessingUnit
import org.ralrario.admin.pu.ProcessingUnit

class ScaleHorizontalRequest(info: RequestInfo,
                             val pu: ProcessingUnit,
                             val target: Int,
                             val memory: Option[String],
                             val cpu: Option[String]) extends RequestWrapper(info) {

  /**
   * Set in start from the processing unit's cluster topology before the scaling task is submitted.
   */
  var currentGeneration: Int = 0
  val executorService: ExecutorService = Executors.newSingleThreadExecutor()
  var future: Future[Unit] = _

  override def start() = {
    statusUrl = Some(s"/pus/${pu.getName}")
    description = getDescriptionMessage
    currentGeneration = pu.asInstanceOf[InternalProcessingUnit].getClusterTopology.getGeneration
    // Options are unwrapped into nullable strings for the call on InternalProcessingUnit, so None
    // becomes null.
    val s1 = memory match {
      case Some(x) => x
      case None => null
    }
    val s2 = cpu match {
      case Some(x) => x
      case None => null
    }
    future = executorService.submit(new scaleHorizontalRunnable(s1, s2))
  }

  override def tryComplete() = {
    if (future.isDone) {
      try {
        future.get()
        setCompleted()
      } catch {
        // ExecutionException wraps whatever call threw, so its cause is reported; any other
        // exception from get is reported by message only.
        case e: ExecutionException => setCompleted(e.getCause)
        case e: Exception => setCompleted(new Throwable(e.getMessage))
      }
    }
  }

  private def getDescriptionMessage: String = {
    // For example, pu "orders", target 4 and memory Some("2g") give "Scale partitions of
    // processing unit: [orders], target: [4], memory: [2g]".
    var description: String = s"Scale partitions of processing unit: [${pu.getName}], target: [$target]"
    if (memory.isDefined) {
      description = description.concat(s", memory: [${memory.get}]")
    }
    if (cpu.isDefined) {
      description = description.concat(s", cpu: [${cpu.get}]")
    }
    description
  }

  override def close() = { executorService.shutdown()}

  /**
   * The inner class reads pu and target from the enclosing request; its own memory and cpu
   * parameters shadow the outer Options.
   */
  class scaleHorizontalRunnable(val memory: String, val cpu: String) extends Callable[Unit] {
    override def call(): Unit = {
      pu.asInstanceOf[InternalProcessingUnit].scaleHorizontal(target, memory, cpu)
    }
  }

}
