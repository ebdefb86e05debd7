/*
 * Immutable REST model record of topology data; every field is an Option, so any may be absent,
 * and @BeanProperty adds getters such as getGeneration.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class Topology(@BeanProperty generation: Option[Int],
                    @BeanProperty schema: Option[String],
                    @BeanProperty numberOfInstances:Option[Int],
                    @BeanProperty numberOfBackups:Option[Int],
                    @BeanProperty partitionChunks:Option[List[PartitionChunks]])
