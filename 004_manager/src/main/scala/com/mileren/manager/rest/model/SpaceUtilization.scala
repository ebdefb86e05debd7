/*
 * Immutable record of one space's settings, topology and per-type object statistics. Each field
 * gets a JavaBean getter (getName, getDiskSize) beside the Scala accessor.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * persistent, tieredConfiguration and diskSize may be None, and their bean getters return the
 * Option itself, not an unwrapped value or null.
 */
case class SpaceUtilization(@BeanProperty name: String,
                            @BeanProperty serviceName: String,
                            @BeanProperty persistent: Option[Boolean],
                            @BeanProperty secured: Boolean,
                            @BeanProperty tiered: Boolean,
                            @BeanProperty tieredConfiguration: Option[TieredStorageConfig],
                            @BeanProperty diskSize: Option[Long],
                            @BeanProperty topology: ProcessingUnitTopology,
                            @BeanProperty objectTypes: ExtendedSpaceTypesStatistics,
                            @BeanProperty objectTypesMetadata: ObjectsTypesMetadata,
                            @BeanProperty spaceMaxHeapInBytes: Long)
