/*
 * Record pairing an optional partition id with an optional insatnceId; either may be None.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class LastPrimary(
    @BeanProperty partitionId: Option[Int],
    @BeanProperty insatnceId: Option[String])
