/*
 * Runs vertical resource scaling for selected partitions of a processing unit on a background
 * thread, bounded by a timeout. A listener owned by the request receives status changes for each
 * partition and records them in the wrapper's properties, keyed by partition name. start submits
 * the task, and tryComplete turns the finished future into success or the failure's cause.
 * tryComplete does nothing while the task is running, and close shuts the executor down.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.{Callable, ExecutionException, Executors, Future}
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.internal.pu.InternalProcessingUnit
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener
import org.ralrario.admin.pu.ProcessingUnit
import scala.collection.JavaConverters._

class ScaleVerticalRequest(info: RequestInfo,
                           pu: ProcessingUnit,
                           partitionIds: List[Integer],
                           memory: Option[String],
                           cpu: Option[String],
                           timeout: Long) extends RequestWrapper(info) {

  /**
   * One listener is created for each request and passed into the task, so status updates land in
   * this request's properties.
   */
  private val listener: PuScaleVStatusListener = new PuScaleVStatusListener
  val executorService = Executors.newSingleThreadExecutor()
  var future: Future[Unit] = _

  class PuScaleVStatusListener extends PuScaleVStatusChangedEventListener {
    override def puScaleVStatusChanged(partitionName: String, status: String): Unit = {
      // A later status for the same partition replaces the earlier one under the same key.
      properties.put(partitionName, status)
    }
  }

  override def start() = {
    description = getDescriptionMessage
    // orNull turns an absent memory or cpu into null for the Java-style scaleVertical call.
    future = executorService.submit(new ScaleVerticalRunnable(partitionIds, memory.orNull, cpu.orNull, timeout, listener))
  }

  override def tryComplete() = {
    if (future.isDone) {
      try {
        future.get()
        setCompleted()
      } catch {
        // The cause carries the real scaling error out of the ExecutionException wrapper.
        case e: ExecutionException => setCompleted(e.getCause)
        case e: Exception => setCompleted(new Throwable(e.getMessage))
      }
    }
  }

  override def close() = { executorService.shutdown()}

  private def getDescriptionMessage: String = {
    var description: String = s"Scale resources of processing unit: [${pu.getName}]"
    if (memory.isDefined) {
      description = description.concat(s", memory: [${memory.get}]")
    }
    if (cpu.isDefined) {
      description = description.concat(s", cpu: [${cpu.get}]")
    }
    // For example, pu "orders", cpu Some("2") and timeout 60000 give "Scale resources of
    // processing unit: [orders], cpu: [2] with timeout of : [60000] ms".
    description.concat(s" with timeout of : [${timeout}] ms")
  }

  class ScaleVerticalRunnable(val partitionIds: List[Integer],
                              val memory: String,
                              val cpu: String,
                              val timeout: Long,
                              val listener: PuScaleVStatusChangedEventListener) extends Callable[Unit] {
    override def call(): Unit = {
      // The Scala list is converted with asJava because scaleVertical takes a Java list.
      pu.asInstanceOf[InternalProcessingUnit].scaleVertical(partitionIds.asJava, memory, cpu, timeout, listener)
    }
  }

}
