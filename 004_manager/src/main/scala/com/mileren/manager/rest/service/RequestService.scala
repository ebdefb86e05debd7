/*
 * Converts the request manager's RequestWrapper records into REST Request models and exposes
 * lookup, listing and deletion by request id. Storage stays with the injected RequestManager.
 */
package com.mileren.manager.rest.service

import com.mileren.manager.rest.model.Request
import com.mileren.manager.rest.requests.{RequestManager, RequestWrapper}

class RequestService (implicit val requestManager: RequestManager){

  /**
   * The implicit conversion lets get and getRequests map straight to Request. A status suffix is
   * prefixed with the request's base URL, so base "B" and suffix "/s" give "B/s". An empty
   * properties map becomes None, and an error keeps only its message.
   */
  implicit def wrapperRequestToRequest(requestWrapper: RequestWrapper): Request = {
    val url = requestWrapper.statusUrl.map(suffixUrl => requestWrapper.info.baseUrl + suffixUrl)
    import scala.collection.JavaConverters._
    val properties = if (!requestWrapper.properties.isEmpty)
      Some(requestWrapper.properties.asScala.toMap) else None
    val error = if (requestWrapper.error.isEmpty) None else requestWrapper.error.map(x => x.getMessage)
    Request(requestWrapper.id, requestWrapper.description, requestWrapper.status, url, requestWrapper.info.submittedBy,requestWrapper.info.submittedFrom, requestWrapper.info.submittedAt,
      requestWrapper.completedAt, error, properties)
  }

  def getRequestById(id : String): Option[Request] = {
    requestManager.get(id).map(wrapperRequestToRequest)
  }

  def getAllRequests: List[Request] = {
    requestManager.getRequests.map(wrapperRequestToRequest).toList
  }

  def delete(requestId : String): Boolean = {
    // The boolean comes unchanged from the request manager's delete.
    requestManager.delete(requestId)
  }
}
