package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * A processing unit together with its deployment and status details.
 *
 * @param name the name of the processing unit.
 * @param topology the deployment topology.
 * @param sla the SLA of this processing unit.
 */
case class ExtendedProcessingUnit(@BeanProperty name: String,
                                  @BeanProperty processingUnitType: String,
                                  @BeanProperty processingUnitLabel: Option[String],
                                  @BeanProperty processingUnitLabelType: Option[String],
                                  @BeanProperty resource: String,
                                  @BeanProperty topology: ProcessingUnitTopology,
                                  @BeanProperty sla: ProcessingUnitSLA,
                                  @BeanProperty spaces: List[String],
                                  @BeanProperty scalable: Boolean,
                                  @BeanProperty status: String,
                                  @BeanProperty quiesceDetails: QuiesceDetails,
                                  @BeanProperty instances: List[String],
                                  @BeanProperty disconnectedPartitionsCount: Option[Int],
                                  @BeanProperty notAvailablePartitionsCount: Option[Int],
                                  @BeanProperty unhealthyPartitionsCount: Option[Int])
