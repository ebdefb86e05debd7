/*
 * Runs the driver's post-deploy step for a processing unit as a scheduled admin operation and
 * reports the outcome through a future. `start` only schedules the runnable. The runnable waits
 * for the driver, calls `postDeploy`, and completes the future normally or with the exception.
 * `tryComplete` does nothing until the future is done, then completes the request, passing the
 * failure's cause when there is one.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.{CompletableFuture, ExecutionException}

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import grizzled.slf4j.Logger
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.pu.ProcessingUnit

class PostDeployRequest(info: RequestInfo, admin: DefaultAdmin, pu: ProcessingUnit)
    extends RequestWrapper(info) {

  private val logger = Logger(getClass)

  /**
   * This is written by the scheduled runnable and read by `tryComplete`, which is the only link
   * between the two.
   */
  private val future = new CompletableFuture[Unit]

  override def start(): Unit = {
    admin.scheduleAdminOperation(new PostdeployRequestRunnable)
  }

  override def tryComplete(): Unit = {
    if(future.isDone) {
      try {
        // A failed future rethrows here wrapped in `ExecutionException`, whose cause is the
        // exception caught in `run`.
        future.get()
      }
      catch {
        case e: ExecutionException =>
          setCompleted(e.getCause)
      }
      setCompleted()
    }
  }

  override def close(): Unit = {}

  class PostdeployRequestRunnable extends Runnable {
    override def run(): Unit = {
      try {
        val driver = admin.waitForDriver
        driver.postDeploy(pu)
        future.complete(())
      }
      catch {
        case e: Exception =>
          // The future is completed before logging so that polling sees the failure.
          future.completeExceptionally(e)
          logger.error("Couldn't postdeploy processing unit", e)
      }
    }
  }
}
