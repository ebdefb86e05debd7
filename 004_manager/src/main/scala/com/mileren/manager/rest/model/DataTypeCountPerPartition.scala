/*
 * Immutable per-partition object counts, with @BeanProperty adding getters like getObjectsCount
 * for bean-based readers.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class DataTypeCountPerPartition(@BeanProperty partitionId: Int ,
                                     @BeanProperty objectsCount : Int ,
                                     @BeanProperty objectsTieredCount : Int )
