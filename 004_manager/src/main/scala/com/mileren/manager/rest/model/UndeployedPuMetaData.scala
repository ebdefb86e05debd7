/*
 * Immutable record of metadata about something undeployed; every field is an Option, so absent
 * values stay None, and @BeanProperty adds Java getters like getName that return the Option
 * itself.
 */
package com.mileren.manager.rest.model

import scala.Predef._
import scala.beans.BeanProperty
import scala.collection.JavaConverters._

case class UndeployedPuMetaData (
                @BeanProperty name: Option[String],
                @BeanProperty unDeployedAt: Option[String],
                @BeanProperty isPersistent: Option[Boolean],
                @BeanProperty gracefulShutdown: Option[Boolean],
                @BeanProperty lastPrimaries: Option[List[LastPrimary]],
                @BeanProperty spaceInstancesHosts: Option[List[SpaceInstanceHost]],
                @BeanProperty schema: Option[String],
                @BeanProperty numOfInstances: Option[Int],
                @BeanProperty backupsPerPartition: Option[Int]) {
}
