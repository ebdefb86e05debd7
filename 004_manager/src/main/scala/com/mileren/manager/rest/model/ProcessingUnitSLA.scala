/*
 * Immutable record of optional isolation, zone and per-VM or per-machine instance limits, where
 * @BeanProperty adds Java-style getters that return each Option.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitSLA(@BeanProperty requiresIsolation: Option[Boolean],
                             @BeanProperty zones: Option[List[String]],
                             @BeanProperty primaryZones: Option[List[String]],
                             @BeanProperty maxInstancesPerVM: Option[Int],
                             @BeanProperty maxInstancesPerMachine: Option[Int])
