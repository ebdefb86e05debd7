/*
 * REST model for the quiesced flag plus an optional description, which may be None.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class QuiesceDetails(@BeanProperty quiesced: Boolean, @BeanProperty description: Option[String])
