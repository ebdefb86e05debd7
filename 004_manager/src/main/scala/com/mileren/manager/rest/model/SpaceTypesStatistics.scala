/*
 * Mutable hash map from string keys to SpaceTypeStatistics values, created empty and filled by
 * callers.
 */
package com.mileren.manager.rest.model

import scala.collection.mutable

case class SpaceTypesStatistics() extends mutable.HashMap[String, SpaceTypeStatistics]
