/*
 * Describes one running space instance: its mode, partition and backup, host and container, plus
 * its suspend state.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * BeanProperty adds getters such as getPartitionId for Java-style readers.
 */
case class SpaceInstance(
                          @BeanProperty id: String,
                          @BeanProperty mode: String,
                          @BeanProperty partitionId: Int,
                          @BeanProperty backupId: Int,
                          @BeanProperty hostId: String,
                          @BeanProperty containerId: String,
                          @BeanProperty suspendInfo: SuspendInfo
                        )
