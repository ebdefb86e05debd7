/*
 * Adapts request-tracking calls to requestService, the only state the class holds. Listing filters
 * requests by status, lookup converts a missing id into an IdNotFoundException passed through
 * JavaScalaUtil.getOrThrow, and deletion turns a false result from the service into the same
 * exception.
 */
package com.mileren.manager.rest.delegators

import java.util

import com.mileren.manager.rest.model.Request
import com.mileren.manager.rest.requests.RequestStatus
import com.mileren.manager.rest.service.{IdNotFoundException, RequestService}
import com.mileren.manager.rest.util.JavaScalaUtil

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.{Failure, Success}

class RequestApiDelegator(var requestService: RequestService) {

  def requestsGet(status: util.List[String]): util.List[Request] =
  {
    // With no status parameter, only running requests are returned. Given values are lowercased,
    // and "all" disables filtering: ["ALL","x"] returns every request. Other values must equal
    // r.status exactly.
    var filter: List[String] = List(RequestStatus.Running())
    if (status != null) {
      filter = status.map(x => x.toLowerCase).toList
    }

    if(filter.contains("all"))
      requestService.getAllRequests.asJava
    else
      requestService.getAllRequests.filter(r =>
        filter.contains(r.status)
      ).asJava
  }

  def requestsIdGet(id: String): Request = {

    val t: scala.util.Try[Request] =
      requestService.getRequestById(id) match {
        case Some(i) => Success(i)
        case None => Failure(new IdNotFoundException(s"Request with id $id does not exist"))
      }

    JavaScalaUtil.getOrThrow(t)
  }

  def requestsIdDelete(id: String) =
    // The service reports deletion with a Boolean. A false result becomes IdNotFoundException, and
    // a true result returns Unit.
    requestService.delete(id) match {
      case true => ()
      case false => throw new IdNotFoundException(s"Request with id $id does not exist")
    }
}
