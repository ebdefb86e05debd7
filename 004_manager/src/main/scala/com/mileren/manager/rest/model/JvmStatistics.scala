/*
 * Immutable record holding one snapshot of JVM memory, thread and garbage-collection figures.
 */
package com.mileren.manager.rest.model
import scala.beans.BeanProperty



case class JvmStatistics(
    @BeanProperty timestamp: Long,
    @BeanProperty uptime: Long,
    @BeanProperty memoryHeapCommittedInBytes: Long,
    @BeanProperty memoryHeapUsedInBytes: Long,
    @BeanProperty memoryNonHeapCommittedInBytes: Long,
    @BeanProperty memoryNonHeapUsedInBytes: Long,
    @BeanProperty threadCount:Int,
    @BeanProperty peakThreadCount:Int,
    @BeanProperty gcCount:Long,
    @BeanProperty gcTime:Long)
