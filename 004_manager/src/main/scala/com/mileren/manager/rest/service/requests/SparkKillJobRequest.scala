/*
 * Sends a kill request for a Spark submission to the master URIs and completes asynchronously from
 * the parsed JSON answer. start builds one POST for each master URI and passes them to
 * executeSparkRequests. The resulting future is parsed into SparkRestResponseBody on the global
 * execution context. Its callback copies the response fields into properties and completes the
 * request, or completes it with an error. tryComplete and close are empty because only that
 * callback completes the request.
 */
package com.mileren.manager.rest.service.requests

import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import com.mileren.manager.rest.service.{SparkManagementUtils, SparkRestResponseBody}
import org.apache.http.client.methods.HttpPost
import org.json4s.jackson.Serialization

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent._
import scala.util.{Failure, Success}

class SparkKillJobRequest(submissionId: String)
                         (implicit info: RequestInfo) extends RequestWrapper(info) with SparkManagementUtils {

  override def start() {
    // Appends to the existing description rather than replacing it.
    description = description + s"Kill spark job with submissionId [$submissionId]"

    // For submissionId "driver-1" the suffix is "v1/submissions/kill/driver-1", which
    // createMastersURIs combines with the masters.
    val restURISuffix = s"v1/submissions/kill/$submissionId"
    val mastersURIs = createMastersURIs(restURISuffix)

    // Spark master kill job request is a POST request:
    def createPostRequests: Seq[HttpPost] = {
      mastersURIs.map {
        uri =>
          val post = new HttpPost(uri)
          post.setHeader("Content-Type", "text/plain;charset=UTF-8")
          post
      }
    }

    //Execute kill job request and parse the response:
    val result: Future[SparkRestResponseBody] = executeSparkRequests(createPostRequests).map {
      // A parse failure also fails this future and ends in the Failure branch below.
      json => Serialization.read[SparkRestResponseBody](json)
    }

    result.onComplete {
      case Success(body) =>

        properties.put("action", body.action)
        body.message.foreach(m => properties.put("message", m))
        properties.put("serverSparkVersion", body.serverSparkVersion)
        // A missing submissionId becomes the literal "No_SubmissionId", which also ends up in the
        // URL as "/spark/applications/No_SubmissionId".
        properties.put("submissionId", body.submissionId.getOrElse("No_SubmissionId"))
        properties.put("success", body.success.toString)

        val url = s"/spark/applications/${body.submissionId.getOrElse("No_SubmissionId")}"
        // Null takes the place where the other requests pass a failure cause.
        setCompleted(null, url)
      case Failure(t: Throwable) =>
        // The original throwable is kept as the cause of the reported error.
        setCompleted(new Throwable(s"None of the spark masters processed the kill job $submissionId request . Please refer to masters logs.", t))

    }

  }

  /**
   * Nothing to poll here, since the onComplete callback in start finishes the request.
   */
  override def tryComplete() = {}

  override def close() = {}

}
