/*
 * Immutable REST model snapshot of task and thread figures for one timestamp, with @BeanProperty
 * getters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * The per-second rate and percentage are stored as given, so no field is computed or range-checked
 * here.
 */
case class TransportStatistics(@BeanProperty timestamp:Long,
                               @BeanProperty completedTaskCount:Long,
                               @BeanProperty completedTaskPerSecond:Double,
                               @BeanProperty activeThreadsCount:Int,
                               @BeanProperty activeThreadsPerc:Double,
                               @BeanProperty queueSize:Int)
