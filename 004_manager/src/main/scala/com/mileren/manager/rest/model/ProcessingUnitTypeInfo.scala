/*
 * Record pairing a type name with its unit count and planned versus actual instance counts, none
 * optional.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitTypeInfo( @BeanProperty puType: String,
                                   @BeanProperty puCount: Int,
                                   @BeanProperty plannedProcessingUnitInstancesCount: Int,
                                   @BeanProperty actualProcessingUnitInstancesCount: Int)
