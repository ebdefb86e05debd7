/*
 * Immutable record of a space type's entry, tiered-entry and notify-template counts, plus
 * per-partition data type counts.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * BeanProperty adds Java-style getters such as getEntries beside the case-class accessors.
 */
case class ExtendedSpaceTypeStatistics(@BeanProperty entries: Int,
                               @BeanProperty tieredEntries: Int,
                               @BeanProperty notifyTemplates: Int,
                               @BeanProperty dataTypeCountsPerPartitions : DataTypeCountPerPartitions)
