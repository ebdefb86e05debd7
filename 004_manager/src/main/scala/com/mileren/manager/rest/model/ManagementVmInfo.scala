/*
 * Holds one VM snapshot: the host, the process id, the maximum and used heap, and CPU use, with
 * bean getters generated for each field.
 */
package com.mileren.manager.rest.model

/**
 * Used heap and CPU values are Options, so a missing reading stays None; the formatted strings are
 * passed in and not derived here.
 */
case class ManagementVmInfo(
                             @scala.beans.BeanProperty hostId: String,
                             @scala.beans.BeanProperty hostAddress: String,
                             @scala.beans.BeanProperty pid: Long,
                             @scala.beans.BeanProperty memoryHeapMaxInBytes: Long,
                             @scala.beans.BeanProperty memoryHeapUsedInBytes: Option[Long],
                             @scala.beans.BeanProperty memoryHeapUsedPerc: Option[Double],
                             @scala.beans.BeanProperty memoryHeapUsedFormatted: String,
                             @scala.beans.BeanProperty cpuUsedPerc: Option[Double],
                             @scala.beans.BeanProperty cpuUsedPercFormatted: String
                           )
