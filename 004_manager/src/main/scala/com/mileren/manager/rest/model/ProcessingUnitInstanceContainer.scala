/*
 * Immutable record of a container: its id, numeric process id, zone names and instance references
 * held as plain strings.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ProcessingUnitInstanceContainer(@BeanProperty id: String,
                                   @BeanProperty pid: Int,
                                   @BeanProperty zones: List[String],
                                   @BeanProperty instances: List[String])
