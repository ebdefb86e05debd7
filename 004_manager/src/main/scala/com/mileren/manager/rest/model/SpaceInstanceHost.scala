/*
 * Immutable pair of an optional instance id and host, with bean-style getters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SpaceInstanceHost(@BeanProperty instanceId: Option[String], @BeanProperty host: Option[String])
