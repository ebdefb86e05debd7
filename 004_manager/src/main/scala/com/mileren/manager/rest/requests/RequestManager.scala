package com.mileren.manager.rest.requests

import scala.util.Try

/**
 * Runs the asynchronous REST requests and keeps them, by id, for their status.
 */
trait RequestManager {
  def submit(request: RequestWrapper): Try[String]

  def get(requestId: String): Option[RequestWrapper]

  def getRequests: Iterator[RequestWrapper]

  def delete(requestId: String): Boolean

  def close(): Unit
}
