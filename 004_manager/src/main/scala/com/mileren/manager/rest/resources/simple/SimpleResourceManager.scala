/*
 * Stores uploaded files in two directories, one for deployment resources and one for Spark
 * applications, and returns them by name. Each public method checks that its directory was given
 * (not null) and then delegates to add, remove, get or getNames, which work on any directory.
 * Directory creation, add and remove are serialized on one lock. Spark uploads also require an
 * insightedge home directory, and successful uploads return a URL path to the stored file.
 */
package com.mileren.manager.rest.resources.simple

import java.io._

import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.start.SystemLocations
import org.apache.commons.io.{FileUtils, IOUtils}

import scala.util.{Failure, Success, Try}

class SimpleResourceManager(xapResourcesLocation: File, sparkApplicationsLocation: File) extends ResourceManager {

  private val lock = new Object

  // Configured directories are created up front; the Spark one only when running as insightedge.
  lock.synchronized {
    if (hasXapLocation && !xapResourcesLocation.exists())
      FileUtils.forceMkdir(xapResourcesLocation)

    if (hasSparkLocation && isInsightedge && !sparkApplicationsLocation.exists())
      FileUtils.forceMkdir(sparkApplicationsLocation)
  }

  override def addDeploymentResource(fileName: String, inputStream: InputStream): Try[String] = {
    if (hasXapLocation)
      add(fileName, xapResourcesLocation, inputStream) match {
        case Failure(e) => Failure(e)
        // Returns a path relative to the server, not a filesystem path.
        case Success(_) => Success(s"/resources/$fileName")
      }
    else
      Failure(new FileNotFoundException("No path to xap processing units resources directory"))
  }

  override def addSparkApplicationResource(fileName: String, inputStream: InputStream, baseUrl: String): Try[String] = {
    if(!isInsightedge)
      return Failure(new FileNotFoundException("Working in XAP mode (no insightedge), directory does not exist"))

    if(hasSparkLocation)
      add(fileName, sparkApplicationsLocation, inputStream) match {
        case Failure(e) => Failure(e)
        // baseUrl is prefixed exactly as given, e.g. "base" and "app.jar" give
        // "base/spark-applications/app.jar".
        case Success(_) => Success(s"$baseUrl/spark-applications/$fileName")
      }
    else //todo: support no location?
      Failure(new FileNotFoundException("No path to spark applications resources directory"))
  }

  override def removeDeploymentResource(fileName: String): Try[Unit] = {
    if (hasXapLocation) remove(fileName, xapResourcesLocation)
    else Failure(new FileNotFoundException("No path to xap processing units resources directory"))
  }

  override def removeSparkApplicationResource(fileName: String): Try[Unit] = if (hasSparkLocation) {
    remove(fileName, sparkApplicationsLocation)
  } else //todo: support no location?
    Failure(new FileNotFoundException("No path to spark applications resources directory"))

  override def getDeploymentResource(fileName: String): Try[Option[File]] = if (hasXapLocation) {
    get(fileName, xapResourcesLocation)
  } else
    Failure(new FileNotFoundException("No path to xap processing units resources directory"))

  override def getSparkApplicationResource(fileName: String): Try[File] = if (hasSparkLocation) {
    get(fileName, sparkApplicationsLocation) match {
      case Success(some) => some match {
        case Some(f) => Success(f)
        // Unlike getDeploymentResource, a missing file here is a Failure rather than None.
        case None => Failure(new IOException(s"Could not find spark file $fileName"))
      }
      case Failure(e) => Failure(e)
    }
  } else
    Failure(new FileNotFoundException("No path to spark applications resources directory"))

  override def getDeploymentsResourcesNames(): Iterator[String] =
    if (hasXapLocation) getNames(xapResourcesLocation)
    else
      Iterator.empty

  override def getSparkApplicationsResourcesNames(): Iterator[String] = if (hasSparkLocation) {
    getNames(sparkApplicationsLocation) //todo: support no location?
  } else
    Iterator.empty

  def add(fileName: String, location: File, inputStream: InputStream): Try[Unit] = {
    lock.synchronized {

      // Recreates the directory if it was removed after construction.
      if (!location.exists())
        FileUtils.forceMkdir(location)

      val resourceLocation = new File(location, fileName)
      // Names that resolve outside the directory, such as "../x", are refused.
      if (!isInside(location, resourceLocation))
        Failure(new IOException(s"Invalid file name - $fileName"))
      else if (resourceLocation.exists())
        Failure(new IOException(s"File already exists - $fileName"))
      else {
        var outputStream: FileOutputStream = null
        try {
          outputStream = new FileOutputStream(resourceLocation)
          IOUtils.copy(inputStream, outputStream)
          Success(())
        } catch {
          case ex: Exception =>
            IOUtils.closeQuietly(outputStream)
            // Deleting the partial file lets a retry pass the exists check.
            FileUtils.deleteQuietly(resourceLocation)
            Failure(ex)
        } finally {
          // The caller's stream is closed after the copy whether it succeeded or failed.
          if (inputStream != null)
            inputStream.close()

          if (outputStream != null)
            outputStream.close()
        }
      }
    }
  }

  def remove(fileName: String, location: File): Try[Unit] = {
    lock.synchronized {
      Try {
        val resourceLocation = new File(location, fileName)
        if (!isInside(location, resourceLocation))
          throw new IOException(s"Invalid file name - $fileName")
        // forceDelete throws if the file is missing, so removing an unknown name yields a Failure.
        FileUtils.forceDelete(resourceLocation)
      }
    }
  }

  private def isInside(location: File, file: File): Boolean = {
    // Canonical paths resolve ".." and symbolic links before the prefix test.
    val base = location.getCanonicalFile.toPath
    val target = file.getCanonicalFile.toPath
    // The base itself is excluded, so "" or "." are rejected. Path.startsWith compares whole name
    // elements, so "/r2" is not inside "/r".
    target != base && target.startsWith(base)
  }

  def get(fileName: String, location: File): Try[Option[File]] = {
    //todo: if null?
    if (location.exists()) {
      if (location.isDirectory) {
        // Matches the exact name among the directory's direct children only.
        val option = location.listFiles().find(file => file.getName == fileName) //todo: null?
        Success(option)
      } else
        Failure(new IllegalArgumentException(s"File ${location.getAbsolutePath} is not a directory"))
    } else
      Failure(new FileNotFoundException(s"Directory [${location.getAbsolutePath}] does not exist"))
  }

  def getNames(location: File): Iterator[String] = {
    location.listFiles() match {
      // listFiles returns null when the path is not a directory or cannot be read.
      case null => Iterator.empty
      case files => files.map(_.getName).iterator
    }
  }

  def hasSparkLocation: Boolean = {
    sparkApplicationsLocation != null
  }

  def hasXapLocation: Boolean = {
    xapResourcesLocation != null
  }

  //todo: find better way to distinguish between xap distribution and insightedge distribution
  def isInsightedge: Boolean = {
    // Checked on every call, so creating or removing that directory changes behaviour without a
    // restart.
    SystemLocations.singleton().home("insightedge").toFile.exists()
  }
}
