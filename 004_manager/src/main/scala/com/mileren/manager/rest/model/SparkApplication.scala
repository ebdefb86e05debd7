/*
 * Immutable record of a submission's action, outcome and worker details, readable through
 * generated JavaBean getters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Absent driverState, workerHostPort and workerId appear as None, not null.
 */
case class SparkApplication(@BeanProperty action: String,
                            @BeanProperty driverState: Option[String],
                            @BeanProperty serverSparkVersion: String,
                            @BeanProperty submissionId: String,
                            @BeanProperty success: Boolean,
                            @BeanProperty workerHostPort: Option[String],
                            @BeanProperty workerId: Option[String])
