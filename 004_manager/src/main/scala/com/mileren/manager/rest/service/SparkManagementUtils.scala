/*
 * Sends the same request to several Spark REST endpoints at once and yields the first body that
 * parses as a successful response. createMastersURIs builds one http URI per host in the manager
 * cluster info, on port 6066. executeSparkRequests runs each request on the global execution
 * context through executeRequest, and a shared counter fails the result once each request has
 * failed or returned a non-success body.
 */
package com.mileren.manager.rest.service

import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

import com.mileren.start.SystemInfo
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.{CloseableHttpResponse, HttpRequestBase}
import org.apache.http.client.utils.URIBuilder
import org.apache.http.impl.client.{BasicResponseHandler, HttpClients}
import org.json4s.jackson.Serialization
import org.json4s.{DefaultFormats, Formats}

import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success, Try}

trait SparkManagementUtils {

  /**
    * Json4s read/write formats
    */
  implicit val formats: Formats = DefaultFormats

  /**
    * Execution context for the request futures and their callbacks.
    */

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
    * Executes the specified http requests.
    *
    * @param httpRequests the http requests to execute
    * @return the successful result or failure when all requests have failed.
    */
  def executeSparkRequests(httpRequests: Seq[HttpRequestBase]): Future[String] = {

    // Counts outcomes not yet known. With 3 requests, two bad outcomes leave 1, and the third
    // brings it to 0 and fails the promise.
    val count = new AtomicInteger(
      httpRequests.size // number of requests
    )
    val promise = Promise[String]

    def bad = {
      if (count.decrementAndGet() == 0)
        // tryComplete is used because a success may already have completed the promise.
        promise tryComplete Failure(new RuntimeException("All bad"))
    }

    // Start requests executions in parallel
    val requestsExecutions = httpRequests.map(req => Future {
      executeRequest(req)
    })

    requestsExecutions.foreach {
      _ onComplete {
        case Success(body) =>
          // A body counts only if it deserializes and its success field is true. A parse error
          // becomes false through Try. trySuccess makes later successes no-ops.
          if (Try(Serialization.read[SparkRestResponseBody](body).success).getOrElse(false))
            promise trySuccess body
          else bad

        case Failure(t) => bad
      }
    }

    promise.future
  }

  def createMastersURIs(restURISuffix: String): Seq[URI] = {
    import collection.JavaConverters._
    val sparkMasterRestPort = 6066
    //TODO: is it always going to be "http" ?
    val scheme = "http"

    val sparkMastersHostIps =
      SystemInfo.singleton.getManagerClusterInfo.getHosts.asScala.toList

    sparkMastersHostIps.map { host =>
      val uri: URIBuilder = new URIBuilder
      uri.setScheme(scheme)
        .setPort(sparkMasterRestPort)
        .setPath(restURISuffix)
        .setHost(host)
      uri.build()
    }
  }

  private def executeRequest(httpRequest: HttpRequestBase): String = {
    // The timeout is in milliseconds and defaults to 10000. It applies to connecting, reading and
    // leasing a connection.
    val timeout: Int = sys.props.getOrElse("com.gs.manager.rest.spark.request-timeout", "10000").toInt
    val defaultRequestConfig =
      RequestConfig.custom
        .setConnectTimeout(timeout)
        .setSocketTimeout(timeout)
        .setConnectionRequestTimeout(timeout)
        .build

    val client = HttpClients.custom.setDefaultRequestConfig(defaultRequestConfig).build
    var response: CloseableHttpResponse = null
    try {
      val handler = new BasicResponseHandler()
      response = client.execute(httpRequest)
      // BasicResponseHandler throws for status 300 or above, so such replies become a Failure of
      // the request future.
      handler.handleResponse(response)
    } finally {
      if (response != null) {
        response.close()
      }
      client.close()
    }
  }
}

/**
 * Option fields let JSON keys be absent without failing deserialization.
 */
case class SparkRestResponseBody(success: Boolean, serverSparkVersion: String,
                                 submissionId: Option[String],
                                 action: String, message: Option[String],
                                 driverState: Option[String],
                                 workerHostPort: Option[String],
                                 workerId: Option[String]
                                )
