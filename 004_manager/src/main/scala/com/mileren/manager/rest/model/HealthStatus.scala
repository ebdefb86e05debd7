/*
 * Health report model grouping connected, unhealthy and disconnected processing unit entries with
 * processing unit names; @BeanProperty generates a Java-style getter for each list.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class HealthStatus(@BeanProperty connectedPuIntances: List[ProcessingUnitInstanceInfo],
												@BeanProperty disconnectedPuPartitions: List[DisconnectedProcessingUnitPartition],
												@BeanProperty unhealthyPuIntances: List[UnhealthyProcessingUnitInstanceInfo],
												@BeanProperty processingUnits: List[String])
