/*
 * Immutable record of three string fields, pid, log and level, each with a bean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class LogLevelData(
    @BeanProperty pid: String,
    @BeanProperty log : String,
    @BeanProperty level : String)
