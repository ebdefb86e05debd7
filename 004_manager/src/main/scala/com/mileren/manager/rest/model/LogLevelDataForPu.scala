/*
 * Holds a log name and its level as strings, with Java-style getters.
 */
package com.mileren.manager.rest.model

case class LogLevelDataForPu(@scala.beans.BeanProperty log: String, @scala.beans.BeanProperty level: String)
