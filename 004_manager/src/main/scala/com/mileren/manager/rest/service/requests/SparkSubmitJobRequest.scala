/*
 * Submits a Spark application through each master's REST submission endpoint and reports the
 * outcome as an asynchronous request job. start builds the jar URL and one JSON POST per master
 * URI, then passes them to executeSparkRequests and parses the returned JSON into
 * SparkRestResponseBody. The onComplete callback copies response fields into properties and calls
 * setCompleted with either a result URL or a wrapping error. The request's Spark properties start
 * from fixed defaults and are then merged with the user's properties.
 */
package com.mileren.manager.rest.service.requests

import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

import com.mileren.internal.utils.GsEnv
import com.mileren.manager.rest.model.SparkApplicationRequest
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import com.mileren.manager.rest.service.{SparkManagementUtils, SparkRestResponseBody, SparkService}
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.json4s.jackson.Serialization
import scala.util.{Success, Failure}

import scala.collection.Map
import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global

/**
  * Job that submits a spark app
  */
class SparkSubmitJobRequest(sparkApplicationRequest: SparkApplicationRequest)(implicit info: RequestInfo) extends RequestWrapper(info) with SparkManagementUtils{
  var finished: AtomicBoolean = new AtomicBoolean(false)

  var successfulResponses = Seq[SparkRestResponseBody]()

  var throwable: Option[Throwable] = None

  val sparkJarsProperty: java.lang.String = "spark.jars"
  val sparkDeployModeProperty: java.lang.String = "spark.submit.deployMode"
  val sparkMasterProperty: java.lang.String = "spark.master"
  val sparkAppNameProperty: java.lang.String = "spark.app.name"

  val jarsSeparator = ","

  val classpathSeparator = System.getProperties().getProperty("path.separator")

  //The version that is presented in the request
  val sparkVersion = "2.4.4"

  override def start(): Unit = {
    // Missing application arguments are shown as an empty list, so the description ends with "[]".
    description += s"Create spark app with jar [${sparkApplicationRequest.applicationJar}] with arguments [${sparkApplicationRequest.applicationArguments.getOrElse(List()).mkString(", ")}]"
    val fullResourceUrl = createFullResourceUrl(sparkApplicationRequest.applicationJar)

    val restUriSuffix = "/v1/submissions/create"
    val mastersURIs = createMastersURIs(restUriSuffix)

    val postRequests = mastersURIs.map { uri =>
      createPostRequest(uri, fullResourceUrl, sparkApplicationRequest)
    }

    // A response that fails to parse fails this future, so it ends up in the Failure branch below.
    val futureOfResponses = executeSparkRequests(postRequests) map { json =>
      Serialization.read[SparkRestResponseBody](json)
    }

    futureOfResponses onComplete {
      case Success(body) =>
        properties.put("action", body.action)
        if (body.message.isDefined) {
          properties.put("message", body.message.get)
        }
        properties.put("serverSparkVersion", body.serverSparkVersion)
        // Without a submission id, the placeholder "No_SubmissionId" is stored here and also used
        // in the completed URL, for example /spark/applications/No_SubmissionId.
        properties.put("submissionId", body.submissionId.getOrElse("No_SubmissionId"))
        properties.put("success", body.success.toString)
        val completedUrl: String = s"/spark/applications/${body.submissionId.getOrElse("No_SubmissionId")}"
        setCompleted(url = completedUrl)
      case Failure(exception) =>
        // The original exception is kept as the cause so the underlying error is not lost.
        setCompleted(new Throwable("None of the spark masters processed the submission request. Please refer to masters logs.", exception))
    }
  }

  /**
   * Leaving this empty is required, because completion is signalled only from the onComplete
   * callback in start.
   */
  override def tryComplete(): Unit = {
    // We do nothing here
    // This request is completed asynchronously, so it is enough to rely on setCompleted in onComplete callback.
  }
  override def close(): Unit = { // Nothing to close here
  }

  /**
   * The body is the serialized SparkJsonRequest, sent as UTF-8 JSON to the same master URI that
   * its spark.master value is built from.
   */
  def createPostRequest(masterURI: URI, fullResourceUrl: String, sparkApplicationRequest: SparkApplicationRequest) = {
    val sparkJsonRequest = createArgs(sparkApplicationRequest, fullResourceUrl, masterURI)

    val requestAsJson = Serialization.write(sparkJsonRequest)

    val post = new HttpPost(masterURI)
    post.addHeader("Content-Type", "application/json;charset=UTF-8")
    post.setEntity(new StringEntity(requestAsJson, "UTF-8"))
    post
  }

  /**
   * A jar name with a supported prefix is passed through unchanged; any other name, such as
   * "app.jar", becomes "<baseUrl>/spark-applications/app.jar".
   */
  private def createFullResourceUrl(jarName: String) = {
    if (SparkService.hasSupportedJarPrefix(jarName)) {
      jarName
    } else {
      s"${info.baseUrl}/spark-applications/${jarName}"
    }
  }

  /**
   * The explicit name wins, then spark.app.name from the user's properties, then the default,
   * which the caller sets to the main class.
   */
  private def determineAppName(appName: Option[String], conf: Option[Map[String, String]], defaultAppName: String): String = {
    appName match {
      case Some(name) => name
      case None => {
        conf match {
          case Some(map) => {
            map.getOrElse(sparkAppNameProperty, defaultAppName)
          }
          case None => defaultAppName
        }
      }
    }
  }

  private def createArgs(sparkApplicationRequest: SparkApplicationRequest,
                         fullResourceUrl: String,
                         sparkMasterURI: URI
                        ): SparkJsonRequest = {

    val home = GsEnv.get("HOME")

    var basicMap = collection.mutable.Map(
      sparkJarsProperty -> fullResourceUrl,
      sparkDeployModeProperty -> "cluster",
      sparkMasterProperty -> s"spark://${sparkMasterURI.getHost}:${sparkMasterURI.getPort}",
      sparkAppNameProperty -> determineAppName(sparkApplicationRequest.name, sparkApplicationRequest.sparkProperties, sparkApplicationRequest.mainClass)
    )

    // get user properties from sparkApplicationRequest.sparkProperties and merge with current basicMap values
    basicMap = mergeBasicSparkConfWithUserConf(basicMap)

    // SPARK_ENV_LOADED is the only environment variable sent.
    val basicEnvironmentVariables = collection.Map[String, String]("SPARK_ENV_LOADED" -> "1")

    SparkJsonRequest(
      "CreateSubmissionRequest",
      sparkApplicationRequest.applicationArguments.getOrElse(List()),
      fullResourceUrl,
      sparkVersion,
      sparkApplicationRequest.mainClass,
      basicEnvironmentVariables,
      basicMap)
  }

  /**
   * User properties overwrite the defaults, with two exceptions: spark.jars values are appended to
   * the existing jar list, and spark.app.name is skipped because determineAppName has already
   * applied it. The same map instance is mutated and returned.
   */
  private def mergeBasicSparkConfWithUserConf(basicMap: mutable.Map[String, String]): mutable.Map[String, String] = {
    sparkApplicationRequest.sparkProperties match {
      case Some(conf) => {
        for ((key, value) <- conf) {
          if (sparkJarsProperty.equals(key)) {
            addValueToMap(basicMap, jarsSeparator, sparkJarsProperty, value)
          // Ignore user input for app name
          } else if (sparkAppNameProperty.equals(key)) {} else {
            basicMap.put(key, value)
          }
        }
      }
      case None => // do nothing
    }
    basicMap
  }

  private def addValueToMap(basicMap: mutable.Map[String, String], separator: String, key: String, userValue: String): Unit = {
    // Removing and then re-putting the key appends the user's value to any existing one, so
    // "a.jar" plus "b.jar" becomes "a.jar,b.jar".
    basicMap.remove(key) match {
      case Some(oldValue) => {
        var newValue = oldValue.concat(separator).concat(userValue)
        basicMap.put(key, newValue)
      }
      case None => {
        basicMap.put(key, userValue)
      }
    }
  }
}

/**
 * Serialization.write turns these field names directly into the JSON keys of the create-submission
 * request.
 */
case class SparkJsonRequest(action: String, appArgs: List[String], appResource: String,
                            clientSparkVersion: String, mainClass: String, environmentVariables: Map[String, String],
                            sparkProperties: Map[String, String])
