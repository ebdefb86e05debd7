/*
 * Holds one space instance's placement (host, address, container) and resource readings, and
 * @BeanProperty gives every field a JavaBean getter such as getSpaceName.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Only the maximum heap is a plain Long that must be supplied. Used heap, both percentages and the
 * object-type statistics are Options, so a record can be built when those readings are absent.
 * Their bean getters return the Option itself, not a nullable value.
 */
case class SpaceInstanceUtilization(@BeanProperty id: String,
                               @BeanProperty spaceName: String,
                               @BeanProperty mode: String,
                               @BeanProperty hostId: String,
                               @BeanProperty hostAddress: String,
                               @BeanProperty containerId: String,
                               @BeanProperty memoryHeapMaxInBytes: Long,
                               @BeanProperty memoryHeapUsedInBytes: Option[Long],
                               @BeanProperty memoryHeapUsedPerc: Option[Double],
                               @BeanProperty cpuUsedPerc: Option[Double],
                               @BeanProperty objectTypes: Option[SpaceInstanceTypesStatistics]
                                ) {
}
