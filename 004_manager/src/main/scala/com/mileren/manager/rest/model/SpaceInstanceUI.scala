/*
 * Immutable record for the REST layer describing one space instance: its identity, host and
 * container placement, heap and CPU figures with ready-made text, and suspend state.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SpaceInstanceUI(
                            @BeanProperty id: String,
                            @BeanProperty processingUnitName: String,
                            @BeanProperty mode: String,
                            @BeanProperty hostId: String,
                            @BeanProperty hostAddress: String,
                            @BeanProperty containerId: String,
                            @BeanProperty memoryHeapMaxInBytes: Long,
                            @BeanProperty memoryHeapUsedInBytes: Option[Long],
                            @BeanProperty memoryHeapUsedPerc: Option[Double],
                            @BeanProperty memoryHeapUsedFormatted: String,
                            @BeanProperty cpuUsedPerc: Option[Double],
                            @BeanProperty cpuUsedPercFormatted: String,
                            @BeanProperty suspendInfo: SuspendInfo
                          )
