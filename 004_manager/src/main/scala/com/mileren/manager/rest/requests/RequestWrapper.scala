package com.mileren.manager.rest.requests

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * An asynchronous request: start() begins the work, tryComplete() checks whether it is done, and
 * setCompleted records the outcome once; the first completion wins and later ones are ignored.
 */
abstract class RequestWrapper(val info: RequestInfo) {
  var id: String = _
  var description: String = ""
  var statusUrl: Option[String] = None
  var error: Option[Throwable] = None
  val properties: ConcurrentHashMap[String, String] = new ConcurrentHashMap[String, String]()
  var completionListener: RequestWrapper => Unit = _
  @volatile private var _status: String = RequestStatus.Running()
  @volatile private var _completedAt: Option[String] = None

  def status: String = _status

  def completedAt: Option[String] = _completedAt

  def isCompleted: Boolean = _completedAt.isDefined

  def start(): Unit

  def tryComplete(): Unit

  def close(): Unit

  /**
   * Completes the request: failed when an error is given or was set before, else successful. A
   * url, statusUrl or message becomes the status URL (relative to the base URL); a description
   * replaces the request's.
   */
  def setCompleted(error: Throwable = null, url: String = null, statusUrl: String = null, description: String = null, message: String = null): Unit = {
    val listener = synchronized {
      if (isCompleted) {
        null
      } else {
        if (error != null)
          this.error = Some(error)
        Seq(url, statusUrl, message).find(_ != null).foreach(u => this.statusUrl = Some(u))
        if (description != null)
          this.description = description
        _status = if (this.error.isDefined) RequestStatus.Failed() else RequestStatus.Successful()
        _completedAt = Some(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
        completionListener
      }
    }
    if (listener != null)
      listener(this)
  }
}
