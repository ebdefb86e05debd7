/*
 * Adapts REST-style Spark operations to calls on SparkService, and unwraps each service Try
 * through JavaScalaUtil.getOrThrow. Uploads pass the multipart file's original name and input
 * stream to the service. Resource deletion rewrites its outcome: success becomes a fixed message,
 * and a missing file becomes IdNotFoundException.
 */
package com.mileren.manager.rest.delegators

import java.io.{File, FileNotFoundException}

import com.mileren.manager.rest.model.{SparkApplication, SparkApplicationRequest}
import com.mileren.manager.rest.requests.RequestInfo
import com.mileren.manager.rest.service.{IdNotFoundException, SparkService}
import com.mileren.manager.rest.util.JavaScalaUtil
import org.springframework.web.multipart.MultipartFile
import scala.collection.JavaConversions._
import scala.util.{ Failure, Success}

class SparkApiDelegator(var sparkService: SparkService) {

  def sparkApplicationsPost(sparkApplicationRequest: SparkApplicationRequest, requestInfo: RequestInfo): String = {
    JavaScalaUtil.getOrThrow(
      sparkService.submitSparkJob(sparkApplicationRequest)(requestInfo)
    )
  }

  def sparkApplicationsResourcesPut(file: MultipartFile, requestInfo: RequestInfo): String = {
    // The service's successful result is a resource URL string, which is returned to the caller.
    val t = sparkService.addSparkApplication(file.getOriginalFilename, file.getInputStream)(requestInfo) match {
      case Failure(e) => Failure(e)
      case Success(resourceURL: String) => Success(resourceURL)
    }
    JavaScalaUtil.getOrThrow(t)
  }

  /**
   * The service's list of application names is returned directly, with no Try to unwrap.
   */
  def sparkApplicationsResourcesGet(): java.util.List[String] = {
    sparkService.getSparkApplicationsNames
  }

  def sparkApplicationsResourceGet(name: String): File = {
    JavaScalaUtil.getOrThrow(sparkService.getSparkApplicationResource(name))
  }

  def sparkApplicationsResourcesIdDelete(id: String): String = {
    // The service's success value is discarded in favour of a fixed message. FileNotFoundException
    // must be matched before the general Failure case, or it would pass through unmapped.
    val t = sparkService.deleteSparkApplication(id) match {
      case Success(_) => Success("The application was deleted successfully")
      case Failure(e: FileNotFoundException) => Failure(new IdNotFoundException("The application does not exist"))
      case Failure(e) => Failure(e)
    }
    JavaScalaUtil.getOrThrow(t)
  }

  def sparkApplicationsIdDelete(id: String, requestInfo: RequestInfo): String = {
    // requestInfo goes in the service's second parameter list, matching the other request-scoped
    // calls such as submitSparkJob.
    JavaScalaUtil.getOrThrow(sparkService.killSparkJob(id)(requestInfo))
  }

  def sparkApplicationsIdGet(id: String): SparkApplication = {
    JavaScalaUtil.getOrThrow(sparkService.getSparkApplication(id))
  }

}
