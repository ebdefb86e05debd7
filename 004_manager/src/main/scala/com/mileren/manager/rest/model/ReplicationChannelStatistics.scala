/*
 * Holds one replication channel's state and counters as an immutable record; @BeanProperty adds a
 * getter such as getThroughput for each field, but no setters, since every field is a val.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Modes and states are plain strings, so nothing here checks their values.
 */
case class ReplicationChannelStatistics(
   @BeanProperty lastKeyToReplicate : Long,
   @BeanProperty lastConfirmedKeyFromTarget : Long,
   @BeanProperty channelState : String,
   @BeanProperty replicationMode : String,
   @BeanProperty throughput: Int,
   @BeanProperty totalNumberOfReplicatedPackets: Long,
   @BeanProperty inconsistencyReason: String,
   @BeanProperty generatedTrafficBytes: Long,
   @BeanProperty receivedTrafficBytes: Long,
   @BeanProperty generatedTrafficTP: Long,
   @BeanProperty receivedTrafficTP: Long,
   @BeanProperty generatedTrafficPerPacket: Long,
   @BeanProperty redologRetainedSize: Long,
   @BeanProperty redologRetainedWeight: Long,
   @BeanProperty operatingMode:String
)
