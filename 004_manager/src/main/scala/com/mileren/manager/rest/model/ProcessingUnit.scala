/*
 * Immutable value record describing a processing unit, nesting topology, SLA and quiesce records
 * beside plain strings and lists.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnit(@BeanProperty name: String,
                          @BeanProperty processingUnitType: String,
                          @BeanProperty resource: String,
                          @BeanProperty topology: ProcessingUnitTopology,
                          @BeanProperty sla: ProcessingUnitSLA,
                          @BeanProperty spaces: List[String],
                          @BeanProperty scalable: Boolean,
                          @BeanProperty status: String,
                          @BeanProperty quiesceDetails: QuiesceDetails,
                          @BeanProperty instances: List[String])
