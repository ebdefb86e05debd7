/*
 * Single-field model wrapping grid service log text with a bean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class GridServiceLog(@BeanProperty log: String)
