/*
 * Immutable REST model holding processing-unit type entries plus separate intact, compromised and
 * broken status counts; @BeanProperty adds Java-style getters for bean-based tooling.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitsTypesInfo(
                                     @BeanProperty processingUnits : List[ProcessingUnitTypeInfo],
                                     @BeanProperty puWithStatusIntactCount : Int,
                                     @BeanProperty puWithStatusCompromisedCount : Int,
                                     @BeanProperty puWithStatusBrokenCount : Int
                                     )
