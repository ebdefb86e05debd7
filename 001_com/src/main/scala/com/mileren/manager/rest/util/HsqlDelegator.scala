/*
 * Reports, for one data type in a space, how many hits each index got and each index's share of
 * all hits. The public method finds the space through internalService, and the private helper
 * turns it into a Try. That Try is passed to getOrThrow. The helper first checks that the data
 * type is among the space's runtime class descriptors, and only then asks HsqlDbDataHandler for
 * per-index hit counts.
 */
package com.mileren.manager.rest.util

import com.mileren.manager.rest.model.{ObjectTypeIndexHits, ObjectTypeIndexHitsProperties}
import com.mileren.manager.rest.service.{DataTypeNotFoundException, DbService, HostService, InternalService}
import com.mileren.manager.rest.util.JavaScalaUtil._
import com.mileren.newwebui.HsqlDbDataHandler
import org.ralrario.admin.space.Space
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.{Failure, Try}

class HsqlDelegator(var hostService: HostService, var internalService: InternalService, var dbService: DbService) {

  private val _logger = LoggerFactory.getLogger(classOf[HsqlDelegator].getName)

  def getSpaceDataTypeIndexHitsProperties(spaceId: String, dataTypeName: String): ObjectTypeIndexHitsProperties = {
    getOrThrow(internalService.tryFindGsSpaceById(spaceId).flatMap(space => javaSpaceRuntimeDetailsToRestObjectTypeIndexHitsProperties(space, dataTypeName)))
  }

  private def javaSpaceRuntimeDetailsToRestObjectTypeIndexHitsProperties(space: Space, dataTypeName: String): Try[ObjectTypeIndexHitsProperties] = {
    val classDescriptorsMap = space.getRuntimeDetails.getClassDescriptors
    classDescriptorsMap.asScala.get(dataTypeName) match {
      case Some(dataType) =>
        val results = HsqlDbDataHandler.getDataTypeIndexHitsMetricsFromHsqlDbByService(space.getName, dataTypeName)
        // Total hits over all indexes, used to express each index's share as a percentage
        val indexHitsSum = results.foldLeft(0.0) { case (a, b) => a + b._2 }
        val result: ObjectTypeIndexHitsProperties = new ObjectTypeIndexHitsProperties
        // Each index becomes one entry. With hits 3 and 1 the sum is 4, so the shares are
        // 100*3/4=75 and 25 before formatting. A zero sum writes "0%" instead of dividing by zero.
        results.entrySet.map(entry => result.add(new ObjectTypeIndexHits(entry.getKey, entry.getValue,
          ((if (indexHitsSum == 0) String.valueOf(0) else internalService.decimalFormatterWithOneDigitAfterFloatingPoint.format(100 * entry.getValue / indexHitsSum)) + "%"))))
        scala.util.Success(result)
      // An unknown data type yields a Failure that names both the type and the space, and
      // getOrThrow receives it.
      case scala.None => Failure(new DataTypeNotFoundException("Data Type [" + dataTypeName + "] not found in space [" + space.getName + "]"))
    }
  }
}
