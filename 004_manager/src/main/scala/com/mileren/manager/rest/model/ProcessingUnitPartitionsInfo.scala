/*
 * Summary of one processing unit's partitions: the partition list plus connected, disconnected and
 * unhealthy counts, each readable through a generated Java-style getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Counts are stored exactly as passed in; nothing here derives them from or checks them against
 * the partitions list.
 */
case class ProcessingUnitPartitionsInfo(@BeanProperty puName: String,
                                        @BeanProperty partitions: List[ProcessingUnitPartitionInfo],
                                        @BeanProperty connectedPartitionsCount: Int,
                                        @BeanProperty disconnectedPartitionsCount: Int,
                                        @BeanProperty unhealthyPartitionsCount: Int)
