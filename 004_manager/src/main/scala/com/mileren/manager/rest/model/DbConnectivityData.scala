/*
 * Pairs a local-manager flag with a list of DbTableInfo entries; BeanProperty generates Java-style
 * getters for both.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class DbConnectivityData(
                                     @BeanProperty isLocalManager: Boolean,
                                     @BeanProperty dbTableInfo: List[ DbTableInfo ]
                                   ) {
}
