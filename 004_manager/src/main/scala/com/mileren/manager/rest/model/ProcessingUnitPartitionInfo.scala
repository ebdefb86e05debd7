/*
 * Immutable partition record holding an integer id and a state string, read through generated
 * getId and getState getters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitPartitionInfo(@BeanProperty id: Int,
                                       @BeanProperty state: String)
