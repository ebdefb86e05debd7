/*
 * Optional partition id paired with an optional chunk list; either may be None.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class PartitionChunks(@BeanProperty partitionId: Option[Int],
                           @BeanProperty chunks: Option[List[Int]])
