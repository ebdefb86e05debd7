/*
 * Immutable record of counts, display-ready memory and CPU usage strings, and nested management
 * and per-type details. @BeanProperty gives every field a Java-style getter such as getHostsCount
 * beside the Scala accessor, so bean-based serializers can read it; vals get no setters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Usage figures arrive as already formatted Strings, so numeric formatting happens before
 * construction.
 */
case class DashboardInfo( @BeanProperty managersCount : Int,
                          @BeanProperty hostsCount :Int ,
                          @BeanProperty processingUnitsCount :Int ,
                          @BeanProperty processingUnitInstancesCount :Int ,
                          @BeanProperty spaceInstancesCount: Int,
                          @BeanProperty aggregatedPuInstancesMemoryUsageInGBFormatted: String,
                          @BeanProperty aggregatedPuInstancesCpuUsagePercFormatted : String,
                          @BeanProperty aggregatedManagersMemoryUsageInGBFormatted: String,
                          @BeanProperty aggregatedManagersCpuUsagePercFormatted : String,
                          @BeanProperty managements: List[ManagementVmInfo],
                          @BeanProperty processingUnitsTypesInfo:ProcessingUnitsTypesInfo,
                          @BeanProperty connectedPartitionsCount:Int,
                          @BeanProperty disconnectedPartitionsCount:Int,
                          @BeanProperty unhealthyPartitionsCount:Int
                          )
