/*
 * Pairs an entry count with a notify-template count, each exposed through a bean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SpaceTypeStatistics(@BeanProperty entries : Int, @BeanProperty notifyTemplates : Int)
