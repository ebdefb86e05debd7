/*
 * Holds a snapshot of one processing unit instance (its host, container, heap and CPU use, and
 * partition status), with each field readable through a Scala accessor and a JavaBean-style
 * getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitInstanceUI(
                                   @BeanProperty id: String,
                                   @BeanProperty processingUnitName: String,
                                   @BeanProperty hostId: String,
                                   @BeanProperty hostAddress: String,
                                   @BeanProperty containerId: String,
                                   @BeanProperty mode: Option[String],
                                   @BeanProperty memoryHeapMaxInBytes : Long,
                                   @BeanProperty memoryHeapUsedInBytes: Option[Long],
                                   @BeanProperty memoryHeapUsedPerc: Option[Double],
                                   @BeanProperty memoryHeapUsedFormatted: String,
                                   @BeanProperty cpuUsedPerc: Option[Double],
                                   @BeanProperty cpuUsedPercFormatted: String,
                                   @BeanProperty partitionStatus: Option[String],
                                   @BeanProperty partitionStatusDescription: Option[String]
                                   )
