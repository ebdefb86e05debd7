/*
 * Immutable snapshot of redo-log keys and sizes, packet counts, external storage use and
 * replication channels.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SpaceInstanceReplicationStatistics(
    @BeanProperty lastKeyInRedoLog: Long,
    @BeanProperty firstKeyInRedoLog: Long,
    @BeanProperty lastConfirmedKey: Long,
    @BeanProperty redoLogSize: Long,
    @BeanProperty memoryPacketsCount: Long,
    @BeanProperty externalStoragePacketsCount: Long,
    @BeanProperty externalStorageSpaceUsed: Long,
    @BeanProperty channels: ReplicationChannels)
