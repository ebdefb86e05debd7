/*
 * Immutable record of environment details, mostly plain strings plus a list of managers, exposed
 * through @BeanProperty getters such as getVersion.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * The generated getManagers returns the Scala List itself, not a java.util.List.
 */
case class EnvironmentInfo(@BeanProperty version: String,
                                   @BeanProperty build: String,
                                   @BeanProperty revision: String,
                                   @BeanProperty startedOn : String,
                                   @BeanProperty lookupGroups : String,
                                   @BeanProperty managers: List[String],
                                   @BeanProperty clusterType : String)
