/*
 * Mutable string-keyed map holding extended space type statistics per key.
 */
package com.mileren.manager.rest.model

import scala.collection.mutable.HashMap

case class ExtendedSpaceTypesStatistics() extends HashMap[String, ExtendedSpaceTypeStatistics]
