/*
 * Immutable record of optional schema, instance, partition and backup counts, where @BeanProperty
 * exposes each Option through a Java-style getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitTopology(@BeanProperty schema: Option[String],
                                  @BeanProperty instances: Option[Int],
                                  @BeanProperty partitions: Option[Int],
                                  @BeanProperty backupsPerPartition: Option[Int])
