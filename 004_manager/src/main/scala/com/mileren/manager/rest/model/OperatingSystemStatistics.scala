/*
 * Immutable record of one operating-system statistics sample; @BeanProperty adds Java-style
 * getters such as getCpuPerc, so bean-based serializers can read each field.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class OperatingSystemStatistics(
  @BeanProperty timestamp: Long,
  @BeanProperty adminTimestamp: Long,
  @BeanProperty freeSwapSpaceSizeInBytes: Long,
  @BeanProperty freePhysicalMemorySizeInBytes: Long,
  @BeanProperty actualFreePhysicalMemorySizeInBytes: Long,
  @BeanProperty physicalMemoryUsedPerc: Double,
  @BeanProperty cpuPerc: Double,
  @BeanProperty cpuPercFormatted: String,
  @BeanProperty actualMemoryUsed: Long
)
