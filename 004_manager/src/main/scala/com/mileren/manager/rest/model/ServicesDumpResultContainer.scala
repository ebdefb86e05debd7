/*
 * Immutable pair of file name and entity name, with generated JavaBean getters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ServicesDumpResultContainer(@BeanProperty fileName: String, @BeanProperty entityName: String)
