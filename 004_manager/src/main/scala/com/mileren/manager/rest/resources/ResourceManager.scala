/*
 * Contract for storing, listing, fetching and removing uploaded files kept in two separate groups;
 * results come in Try, so storage failures reach the caller as values.
 */
package com.mileren.manager.rest.resources

import java.io.{File, InputStream}

import scala.util.Try

/**
 * The files uploaded to the manager: deployment resources (processing unit archives) and Spark
 * applications.
 */
trait ResourceManager {
  def addDeploymentResource(fileName: String, inputStream: InputStream): Try[String]

  def addSparkApplicationResource(fileName: String, inputStream: InputStream, baseUrl: String): Try[String]

  def removeDeploymentResource(fileName: String): Try[Unit]

  def removeSparkApplicationResource(fileName: String): Try[Unit]

  /**
   * The Option lets a lookup succeed without a file, which DbService treats as having no driver
   * jar.
   */
  def getDeploymentResource(fileName: String): Try[Option[File]]

  def getSparkApplicationResource(fileName: String): Try[File]

  def getDeploymentsResourcesNames(): Iterator[String]

  def getSparkApplicationsResourcesNames(): Iterator[String]
}
