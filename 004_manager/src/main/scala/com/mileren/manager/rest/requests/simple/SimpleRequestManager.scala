/*
 * Tracks submitted requests under generated ids, limits how many run at once and keeps only a
 * bounded number of finished ones. submit registers a request in both maps and starts it. On
 * completion the listener closes it, removes it from the running map and queues its id, evicting
 * the oldest finished entries when the queue is full. Reads and submits first poll the running
 * requests, so finished ones free their slots.
 */
package com.mileren.manager.rest.requests.simple

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{ArrayBlockingQueue, ConcurrentHashMap, ConcurrentSkipListMap}

import com.mileren.manager.rest.requests.{RequestManager, RequestWrapper}
import com.mileren.manager.rest.service.UnableToSubmitRequestException

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object SimpleRequestManager {
  def apply(maxPendingRequests: Int, maxCompletedRequests:Int) = new SimpleRequestManager(maxPendingRequests, maxCompletedRequests)
}

/**
 * maxCompletedRequests must be positive, because the queue below rejects a capacity of zero or
 * less when it is built.
 */
class SimpleRequestManager(val maxRunningRequests: Int, val maxCompletedRequests:Int) extends RequestManager {
  val idGenerator = new AtomicLong(0)
  /**
   * Keys compare as strings, so iteration is lexicographic: id "10" comes before "2".
   */
  val requests: ConcurrentSkipListMap[String, RequestWrapper] = new ConcurrentSkipListMap[String,RequestWrapper]()
  val runningRequests: ConcurrentHashMap[String, RequestWrapper] = new ConcurrentHashMap[String,RequestWrapper]()
  val completedRequests = new ArrayBlockingQueue[String](maxCompletedRequests)
  var closed = false

  override def submit(request: RequestWrapper): Try[String] = {
    if (closed)
      return Failure(new UnableToSubmitRequestException("Requests service is shut down"))

    // Polling first lets requests that have finished since the last call free their slots before
    // the capacity check.
    tryCompleteAllRunning()

    // The check and the registration share one lock, so two concurrent submits cannot both take
    // the last slot; start runs outside the lock.
    val admitted = this.synchronized {
      if (runningRequests.size >= maxRunningRequests) false
      else {
        request.id = idGenerator.incrementAndGet().toString
        request.completionListener = onCompletion
        requests.put(request.id, request)
        runningRequests.put(request.id, request)
        true
      }
    }
    if (!admitted)
      return Failure(new UnableToSubmitRequestException(s"Too many running requests (max=$maxRunningRequests)"))

    try {
      request.start()
    } catch {
      // A failed start is recorded as a completed request rather than a failed submit, so the
      // caller still gets the id.
      case t: Throwable => request.setCompleted(t)
    }

    Success(request.id)
  }

  override def get(requestId: String): Option[RequestWrapper] = {
    val request = Option(requests.get(requestId))
    if(request.isDefined)
      tryComplete(request.get)
    request
  }

  override def getRequests: Iterator[RequestWrapper] = {
    tryCompleteAllRunning()
    requests.values.iterator().asScala
  }

  override def delete(requestId: String): Boolean = {
    val request = requests.remove(requestId)
    if (request != null)
      tryClose(request)
    runningRequests.remove(requestId)
    completedRequests.remove(requestId)
    request != null
  }

  override def close(): Unit = {
    closed = true
    val iterator = runningRequests.entrySet().iterator()
    while (iterator.hasNext) {
      val request = iterator.next().getValue
      // Requests that are still not finished on this last poll are marked complete with an
      // InterruptedException.
      if (!tryComplete(request))
        request.setCompleted(new InterruptedException("Request manager was closed"))
    }
  }

  private def tryCompleteAllRunning(): Unit = {
    /** validate running request states */
    val iterator = runningRequests.values().iterator()
    while (iterator.hasNext)
      tryComplete(iterator.next())
  }

  protected def tryComplete(request: RequestWrapper): Boolean = {
    if(!request.isCompleted)
      request.tryComplete()

    request.isCompleted
  }

  private def onCompletion(request: RequestWrapper) = {
    tryClose(request)
    runningRequests.remove(request.id)

    /** we must be sure that we can "offer" to queue. clear up the queue if necessary */
    while (!completedRequests.offer(request.id)) {
      val requestToRemove = completedRequests.poll()
      if(requestToRemove != null)
        requests.remove(requestToRemove)
    }
  }

  private def tryClose(request: RequestWrapper): Unit = {
    // Detaches this manager's onCompletion from the request before closing it.
    request.completionListener = null
    /** close request, swallow any exception */
    try {
      request.close()
    } catch {
      case t: Throwable =>
    }
  }
}
