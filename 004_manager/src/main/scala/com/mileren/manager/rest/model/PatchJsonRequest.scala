/*
 * One patch request of three strings (op, path and value), each with a bean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class PatchJsonRequest(@BeanProperty op: String, @BeanProperty path: String, @BeanProperty value: String)
