/*
 * Wraps the list of connected instance records behind a generated JavaBean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ServicesStatus(@BeanProperty connectedPuIntances: List[ProcessingUnitInstanceInfo])
