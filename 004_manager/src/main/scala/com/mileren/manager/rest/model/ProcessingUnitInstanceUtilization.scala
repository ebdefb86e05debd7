/*
 * Holds one processing unit instance's memory, CPU, redo log, partition and disk readings, tied to
 * its host and container. BeanProperty adds a Java-style getter for each field, and optional
 * readings are None when absent.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Every field is a val, so a changed reading needs a new instance, such as one made with the case
 * class copy method.
 */
case class ProcessingUnitInstanceUtilization(
@BeanProperty val id: String,
@BeanProperty val processingUnitName: String,
@BeanProperty val hostId: String,
@BeanProperty val hostAddress: String,
@BeanProperty val containerId: String,
@BeanProperty val mode: Option[String],
@BeanProperty val memoryHeapMaxInBytes: Long,
@BeanProperty val memoryHeapUsedInBytes: Option[Long],
@BeanProperty val memoryHeapUsedPerc: Option[Double],
@BeanProperty val cpuUsedPerc: Option[Double],
@BeanProperty val readPerSecond: Option[Double],
@BeanProperty val redoLogSize: Option[Long],
@BeanProperty val redoLogSizePercent: Option[Double],
@BeanProperty val maxRedoLogCapacity: Option[Long],
@BeanProperty val partitionStatus: Option[String],
@BeanProperty val partitionStatusDescription: Option[String],
@BeanProperty val diskSize: Option[Long],
@BeanProperty val freeSpace: Option[Long]
  )
