/*
 * Pairs a ProcessingUnitInstanceInfo with a text reason for its unhealthy status.
 */
package com.mileren.manager.rest.model

import scala. beans.BeanProperty;

case class UnhealthyProcessingUnitInstanceInfo(
    @BeanProperty reason: String,
    @BeanProperty instance: ProcessingUnitInstanceInfo) {
}
