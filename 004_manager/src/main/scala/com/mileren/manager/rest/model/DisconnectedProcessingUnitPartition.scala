/*
 * Pairs a backup instance id with its primary instance's info; @BeanProperty adds Java-style
 * getters such as getBackupInstanceId.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class DisconnectedProcessingUnitPartition(@BeanProperty backupInstanceId : String,
                                                     @BeanProperty primaryInstance : ProcessingUnitInstanceInfo)
