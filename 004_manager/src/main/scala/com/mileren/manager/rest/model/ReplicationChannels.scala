/*
 * Mutable map of channel statistics under string keys, filled in place.
 */
package com.mileren.manager.rest.model

import scala.collection.mutable

case class ReplicationChannels() extends mutable.HashMap[String,ReplicationChannelStatistics]
