/*
 * A mutable HashMap from String keys to SpaceTypeStatistics, created empty by a no-argument
 * constructor.
 */
package com.mileren.manager.rest.model

case class SpaceInstanceTypesStatistics() extends scala.collection.mutable.HashMap[String, SpaceTypeStatistics]
