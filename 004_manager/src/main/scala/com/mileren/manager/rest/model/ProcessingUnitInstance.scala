/*
 * Immutable record linking one instance of a processing unit to its host, container, partition
 * number and backup number.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitInstance(
                                   @BeanProperty id: String,
                                   @BeanProperty processingUnitName: String,
                                   @BeanProperty hostId: String,
                                   @BeanProperty containerId: String,
                                   @BeanProperty partitionId: Int,
                                   @BeanProperty backupId: Int)
