/*
 * Manages Spark application jars and jobs: uploads are stored, replaced, listed and removed
 * through the resource manager, and submit and kill requests go through the request manager. A
 * submission first checks the jar reference and the user's Spark properties, so a bad request
 * fails before the request manager sees it. Job status is read from the master status URIs built
 * by createMastersURIs, and the JSON reply is parsed into a SparkApplication. Errors come back as
 * Try values.
 */
package com.mileren.manager.rest.service

import java.io.{File, FileNotFoundException, InputStream}
import java.net.URI

import com.mileren.manager.rest.model.{SparkApplication, SparkApplicationRequest}
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.service.requests.{SparkKillJobRequest, SparkSubmitJobRequest}
import org.apache.http.client.methods.HttpGet
import org.json4s.jackson.Serialization

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

class SparkService(implicit val resourceManager: ResourceManager, val requestManager: RequestManager) extends SparkManagementUtils {

  def submitSparkJob(sparkApplicationRequest: SparkApplicationRequest)(implicit requestInfo: RequestInfo): Try[String] ={
    // A validation failure is returned as is, and the job is submitted only when both the jar
    // check and the property check pass.
    validateSubmitRequest(sparkApplicationRequest: SparkApplicationRequest) match {
      case Failure(e) => Failure(e)
      case Success(_) => requestManager.submit(new SparkSubmitJobRequest(sparkApplicationRequest))
    }
  }

  def addSparkApplication(fileName: String, inputStream: InputStream)(implicit requestInfo: RequestInfo): Try[String] = {
    val baseUrl = requestInfo.baseUrl
    // Any earlier upload with the same name is deleted first, so the new stream replaces it. A
    // FileNotFoundException just means there was nothing to delete, while any other delete failure
    // stops the upload.
    deleteSparkApplication(fileName) match {
      case Success(_) =>  resourceManager.addSparkApplicationResource(fileName, inputStream, baseUrl)
      case Failure(e: FileNotFoundException) => resourceManager.addSparkApplicationResource(fileName, inputStream, baseUrl)
      case Failure(e) => Failure(e)
    }
  }

  def deleteSparkApplication(applicationName: String): Try[Unit] = {
    resourceManager.removeSparkApplicationResource(applicationName)
  }

  def getSparkApplicationResource(applicationName: String): Try[(File)] = {
    resourceManager.getSparkApplicationResource(applicationName)
  }

  def getSparkApplicationsNames: List[String] = {
    resourceManager.getSparkApplicationsResourcesNames.toList
  }

  private def validateSubmitRequest(sparkApplicationRequest: SparkApplicationRequest): Try[_] = {
    val appJar = sparkApplicationRequest.applicationJar
    // Try.map turns the exception thrown by validateInUserConf into a Failure, so property errors
    // come back as values.
    fileValidation(appJar).map{ _ =>
      validateInUserConf(sparkApplicationRequest.sparkProperties)
    }
  }

  private def validateInUserConf(sparkProperties: Option[Map[String, String]]): Unit = {
    val sparkDeployModeProperty = "spark.submit.deployMode"
    val sparkMasterProperty = "spark.master"
    sparkProperties match {
      case None =>
      case Some(conf) =>
        conf.get(sparkDeployModeProperty) match {
          case None =>
          // The deploy mode may only be absent or exactly "cluster", so "client" is rejected.
          case Some("cluster") =>
          case _ => throw new CouldNotPerformOperationException("Not supported 'spark.submit.deployMode' property, only 'cluster' deploy-mode is allow.")
        }
        conf.get(sparkMasterProperty) match {
          // Any spark.master value, even an empty one, is rejected, and only leaving it out
          // passes.
          case None =>
          case _ => throw new CouldNotPerformOperationException("'spark.master' property is not supported.")
        }
    }
  }

  private def fileValidation(appJar: String): Try[_] = {
    // For example, "hdfs:/x.jar" passes, "s3:x.jar" fails on its unknown scheme, and a bare
    // "app.jar" must exist as an uploaded resource.
    if (SparkService.hasSupportedJarPrefix(appJar))
      Success(Unit)
    else if (appJar.contains(":"))
      Failure(new CouldNotPerformOperationException(
        "Resource has unsupported prefix which is not allowed. Prefixes allowed are: [hdfs:,http:,https:,ftp:, local:]" +
          " and '<JAR_NAME>.jar'"))
    else
      resourceManager.getSparkApplicationResource(appJar)
  }

  def killSparkJob(submissionId: String)(implicit requestInfo: RequestInfo): Try[String] = {
    requestManager.submit(new SparkKillJobRequest(submissionId))
  }

  def getSparkApplication(id: String): Try[SparkApplication] = {
    val restPathSuffix = s"/v1/submissions/status/$id"
    val masterURIs: Seq[URI] = createMastersURIs(restPathSuffix)
    val getRequests = generateGetRequests(masterURIs)
    val futureResponse = executeSparkRequests(getRequests).map(Serialization.read[SparkApplication](_))
    // Blocks for up to 10 seconds, and a timeout or a request or parse error becomes a Failure.
    Try(Await.result(futureResponse,10 seconds))
  }

  private def generateGetRequests(masterURIs: Seq[URI]): Seq[HttpGet] = {
    masterURIs.map {
      uri =>
        val get = new HttpGet(uri)
        get.addHeader("Content-Type", "text/plain;charset=UTF-8")
        get
    }
  }
}

object SparkService {
  def hasSupportedJarPrefix(appJar: String): Boolean = {
    // The check is case-sensitive, so "HDFS:" is not accepted.
    appJar.startsWith("hdfs:") || appJar.startsWith("http:") || appJar.startsWith("https:") || appJar.startsWith("ftp:") || appJar.startsWith("local:")
  }

}
