/*
 * Holds CPU and memory as integers, exposed through getCpu and getMemory.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ResourcesLimits(
    @BeanProperty cpu: Int,
    @BeanProperty memory: Int)
