/*
 * Asks a processing unit to become quiesced or unquiesced, then a single background thread polls
 * the unit's quiesce details until per-instance states are available. It records the result in the
 * request's properties and error, and marks the request completed. start must run first, because
 * it both issues the call and submits the poller. tryComplete does nothing, so completion comes
 * only from the polling thread. close shuts the executor down.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.{ExecutorService, Executors}

import com.mileren.admin.quiesce.QuiesceState
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import org.ralrario.admin.pu.ProcessingUnit
import org.ralrario.admin.quiesce.{QuiesceDetails, QuiesceRequest}

class QuiescePuRequest(info: RequestInfo, val pu: ProcessingUnit, val desiredState: QuiesceState, val quiesceDescription: Option[String]) extends RequestWrapper(info) {

  /**
   * Desired state QUIESCED gives "Quiesce" and any other state gives "Unquiesce". The word is
   * reused in the description, the default request text and the error messages.
   */
  val operation: String = if (desiredState == QuiesceState.QUIESCED) {
    "Quiesce"
  } else {
    "Unquiesce"
  }
  val executorService: ExecutorService = Executors.newSingleThreadExecutor()

  override def start(): Unit = {
    description = s"$operation processing unit [${pu.getName}]"
    statusUrl = Some(s"/pus/${pu.getName}")
    // With no explicit description, the request text is built from the submitter, the origin and
    // the time, for example "Unquiesce request by <submittedBy> from <submittedFrom> at
    // <submittedAt>".
    val request = new QuiesceRequest(quiesceDescription.getOrElse(s"$operation request by ${info.submittedBy} from ${info.submittedFrom} at ${info.submittedAt}"))
    if (desiredState == QuiesceState.QUIESCED) {
      val result = pu.quiesce(request)
      // Only the quiesce call returns a result here, and its token is exposed as the "token"
      // property.
      properties.put("token", result.getToken.toString)
    } else {
      pu.unquiesce(request)
    }
    // Polling starts only after the quiesce or unquiesce call has returned.
    executorService.submit(new QuiesceListener)
  }

  override def tryComplete(): Unit = {
    // Do nothing
  }

  override def close(): Unit = {
    executorService.shutdown()
  }

  private def processResult(quiesceDetails: QuiesceDetails) = {
    // A status that differs from the desired state sets the error and skips all per-instance
    // properties.
    if (quiesceDetails.getStatus != desiredState) {
      error = Some(new IllegalStateException(s"Expected state $operation, actual state ${quiesceDetails.getStatus}"))
    } else {
      val instanceDetails = quiesceDetails.getInstancesQuiesceState
      // For example, 2 failed instances and 1 missing instance give 3, and the error reads "... 3
      // instances are missing or failed". The properties below are still filled in.
      val failedOrMissing = instanceDetails.getFailedToQuiesceInstances.size() + instanceDetails.getMissingInstancesCount
      if (failedOrMissing != 0) {
        error = Some(new Exception(s"$operation failed - $failedOrMissing instances are missing or failed"))
      }

      val iteratorSuccessful = instanceDetails.getQuiescedInstances.iterator()
      while (iteratorSuccessful.hasNext) {
        // Each successfully quiesced instance entry becomes a key mapped to the desired state's
        // name.
        properties.put(iteratorSuccessful.next(), desiredState.toString)
      }

      val iteratorFailed = instanceDetails.getFailedToQuiesceInstances.entrySet().iterator()
      while (iteratorFailed.hasNext) {
        val entry = iteratorFailed.next()
        properties.put(entry.getKey, entry.getValue.toString)
      }

      if (instanceDetails.getMissingInstancesCount != 0) {
        properties.put("missing", instanceDetails.getMissingInstancesCount.toString)
      } else ()
    }
  }

  // Polls the quiesce details until the request is completed
  class QuiesceListener extends Runnable {

    override def run(): Unit = {
      // Exits only once completed. Exceptions other than InterruptedException are swallowed and
      // the loop polls again after a second.
      while (!isCompleted) {
        try {
          val details = pu.getQuiesceDetails
          // Null instance states mean the result is not ready yet, so the poller waits one second
          // and asks again.
          if (details.getInstancesQuiesceState == null) {
            Thread.sleep(1000)
          } else {
            // The error may already be set inside processResult; setCompleted afterwards ends the
            // loop either way.
            processResult(details)
            setCompleted()
          }
        } catch {
          case e: InterruptedException =>
            setCompleted(e)
          case ignored: Exception =>
            try {
              Thread.sleep(1000)
            } catch {
              case e: InterruptedException =>
                setCompleted(e)
            }
        }
      }
    }
  }

}
