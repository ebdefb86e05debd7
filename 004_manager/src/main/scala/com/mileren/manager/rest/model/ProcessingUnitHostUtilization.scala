/*
 * Immutable record of one processing unit's footprint on one host, storing instance counts, CPU
 * use, RAM as percent and bytes, and available memory.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitHostUtilization(@BeanProperty puName: String,
                                         @BeanProperty hostName: String,
                                         @BeanProperty hostAddress: String,
                                         @BeanProperty puInstancesCount: Int,
                                         @BeanProperty allPusInstancesCount: Int,
                                         @BeanProperty puUsedCpu: Double,
                                         @BeanProperty hostUsedCpu: Double,
                                         @BeanProperty puUsedRamPercent: Double,
                                         @BeanProperty hostUsedRamPercent: Double,
                                         @BeanProperty puUsedRamBytes: Long,
                                         @BeanProperty hostUsedRamBytes: Long,
                                         @BeanProperty availableMemory: Long)
