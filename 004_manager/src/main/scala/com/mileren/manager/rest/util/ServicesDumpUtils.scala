package com.mileren.manager.rest.util

import java.io._
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util

import com.mileren.manager.rest.model.ServicesDumpResultContainer
import com.mileren.start.SystemLocations
import javax.servlet.ServletOutputStream
import javax.servlet.http.HttpServletResponse
import org.ralrario.admin.dump.{DumpGeneratedListener, DumpProvider, DumpResult}
import org.ralrario.admin.{Admin, AdminException}
import org.slf4j.Logger

import scala.util.{Failure, Success, Try}

/**
	*
	* Utilities to generate, store and download services dumps
	*
	*/
object ServicesDumpUtils {

	val SERVICES_DUMP_PREFIX = "MileRen"

	val dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss")

	/**
		* Get formatted string of current timestamp with DAY-MONTH-YEAR_HOURS-MINUTES-SECONDS.
		* @return LocalDateTime as DAY-MONTH-YEAR_HOURS-MINUTES-SECONDS
		*/
	def getFormattedCurrentDateTime(): String = LocalDateTime.now().format(dateTimeFormatter)

	def getGridServiceServicesDump(enittyName: String, admin: Admin, dumpProvider: DumpProvider, logger: Logger): Try[ServicesDumpResultContainer] = {
		val dumpProviders: util.HashSet[DumpProvider] = new util.HashSet[DumpProvider]()
		dumpProviders.add(dumpProvider)
		getGridServiceServicesDump(enittyName, admin, dumpProviders, logger)
	}

	def getGridServiceServicesDump(enittyName: String, admin: Admin, dumpProviders: util.HashSet[DumpProvider], logger: Logger): Try[ServicesDumpResultContainer] = {

		val file: Option[File] = generateAndDownloadDump(enittyName, admin, dumpProviders, logger)

		if (file.isDefined) {
			val fileName: String = file.get.getName
      Success(new ServicesDumpResultContainer(file.get.getName, fileName.substring(0, fileName.lastIndexOf(".zip"))))
		}
		else {
			Failure(new FileNotFoundException("services dump file not found"))
		}
	}

	private def generateAndDownloadDump(entityName: String, admin: Admin, dumpProvidersSet: util.Set[DumpProvider], logger: Logger): Option[File] = {
		if (dumpProvidersSet.size == 0) return None

		val dumpGeneratedListener: DumpGeneratedListener = new DumpGeneratedListener() {
			def onGenerated(dumpResultProvider: DumpProvider, dumpResult: DumpResult, currentCount: Int, totalCount: Int) {}
		}

		// Include an overview in the generated dump
		val context: util.HashMap[String, Object] = new util.HashMap[String, Object]
		context.put("include-overview", java.lang.Boolean.TRUE)

		val generatedDump = admin.generateDump(dumpProvidersSet, dumpGeneratedListener, "rest", context, getServicesDumpOptions(): _*)
		generatedDump.downloadSize
		val zipFile: File = getZipFile(entityName, false)
		try {
			generatedDump.download(zipFile, null)
		}
		catch {
			case e: AdminException => {
				if (logger.isErrorEnabled) {
					logger.error("Failed to generate and download dump", e)
				}
				return None
			}
		}
		Some(zipFile)
	}

	def getServicesDumpOptions(): Array[String] =
		Array[String](Constants.DUMP_OPTION_SUMMARY_DUMP, Constants.DUMP_OPTION_JVM_THREAD_DUMP, Constants.DUMP_OPTION_NETWORK_DUMP,
			Constants.DUMP_OPTION_LOG_DUMP, Constants.DUMP_OPTION_ALL_AGENTS_LOG_DUMP, Constants.DUMP_OPTION_PROCESSING_UNIT_DUMP)


	def getZipFile(entityName: String, addTimestampToName: Boolean): File = {

		val downloadDir: File = getDownloadDirectory("restui-downloads")
		val clientIdDir: File = new File(downloadDir.getPath)
		val created: Boolean = clientIdDir.mkdir
		if (!created) {
			val listFiles: Array[File] = clientIdDir.listFiles()
			for (zipFile <- listFiles) {
				if (!zipFile.isDirectory) {
					zipFile.delete
				}
			}
		}
		val suffix: String = if (addTimestampToName) "_" + System.currentTimeMillis
		else ""
		val zipFilePath: String = clientIdDir.getPath + File.separator + entityName + suffix + ".zip"
		val zipFile: File = new File(zipFilePath)
		if (!zipFile.getCanonicalFile.toPath.startsWith(clientIdDir.getCanonicalFile.toPath)) {
			throw new IllegalArgumentException("Invalid entity name: " + entityName)
		}
		zipFile
	}

	def getDownloadDirectory(subpath: String): File = SystemLocations.singleton.work(subpath).toFile

	def download(zipFileToDownload: File, entityName: String, response: HttpServletResponse, logger: Logger) {
		try {
			if (zipFileToDownload.exists) {
				var length: Int = 0
				val op: ServletOutputStream = response.getOutputStream
				response.setContentType("application/x-zip")
				response.setContentLength(zipFileToDownload.length.asInstanceOf[Int])
				response.setHeader("content-disposition", "attachment; filename=\"" + entityName + "\"")
				val bbuf: Array[Byte] = new Array[Byte](1048576)
				val in: DataInputStream = new DataInputStream(new FileInputStream(zipFileToDownload))
				try {
					while ((length >= 0)) {
						length = in.read(bbuf)
						if (length >= 0) {
							op.write(bbuf, 0, length)
						}
					}
				}
				finally {
					in.close
				}
				op.flush
				op.close
			}
		}
		catch {
			case e: Exception => {
				if (logger.isErrorEnabled) {
					logger.error("Exception thrown while downloading services dump file, ", e)
				}
			}
		}
	}
}
