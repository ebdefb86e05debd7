/*
 * Adapts REST-style space operations to calls on SpaceService, and returns Java-friendly types.
 * Each method passes its arguments to the service and gets back either a Try or an Option. An
 * Option is turned into a Try, with None becoming an IdNotFoundException failure. The Try is then
 * unwrapped by JavaScalaUtil.getOrThrow. Scala sequences leave as java.util.List, and incoming
 * Java column lists become Scala lists.
 */
package com.mileren.manager.rest.delegators

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service.{IdNotFoundException, SpaceService}
import java.lang.Integer
import com.mileren.manager.rest.requests.RequestInfo
import scala.util.{Failure, Success}
import com.mileren.manager.rest.util.JavaScalaUtil
import scala.collection.JavaConversions._

class SpaceApiDelegator(var spaceService: SpaceService) {

  def spacesGet() : java.util.List[Space] = spaceService.getAllSpaces

  /**
   * Absent options take defaults before deploySpace is called: for example, partitions None,
   * backups None and requiresIsolation None deploy with 0, false and false. requestInfo goes in
   * the service's second parameter list.
   */
  def spacesPost(name: String, partitions: Option[Int], backups: Option[Boolean], requiresIsolation: Option[Boolean], contextProperties: Option[String], requestInfo: RequestInfo): String ={
    JavaScalaUtil.getOrThrow(
      spaceService.deploySpace(name, partitions.getOrElse(0), backups.getOrElse(false): Boolean, requiresIsolation.getOrElse(false), contextProperties)(requestInfo)
    )
  }

  def spacesIdGet(id: String) : Space = {
    // getSpace yields an Option, so a missing id is mapped to an IdNotFoundException failure
    // rather than a null result.
    val t = spaceService.getSpace(id) match {
      case Some(space) => Success(space)
      case None => Failure(new IdNotFoundException("The requested space does not exist"))
    }
    JavaScalaUtil.getOrThrow(t)
  }

  def spacesIdInstancesGet(id: String) : java.util.List[SpaceInstance] ={
    val t = spaceService.getDeploymentsSpacesInstances(id) match {
      // seqAsJavaList exposes the Scala sequence of instances as a java.util.List for the caller.
      case Some(spaceInstances) => Success(seqAsJavaList(spaceInstances))
      case None => Failure(new IdNotFoundException("The requested space does not exist"))
    }

    JavaScalaUtil.getOrThrow(t)
  }

  def spacesIdInstancesInstanceIdGet(id: String, instanceId: String) : SpaceInstance = {
    val deployments = spaceService.getDeploymentsSpacesInstances(id)
    // An empty Option means the space itself is unknown, which gives a different message from a
    // known space that lacks the instance.
    val t = if( deployments.isEmpty)
      Failure(new IdNotFoundException("The requested space does not exist"))
    else {
      // flatMap keeps the Option shape, and find returns the first instance whose id equals
      // instanceId. For example, a space with instances "a" and "b" and instanceId "c" yields the
      // "space instance does not exist" failure.
      deployments.flatMap(_.find(_.id == instanceId)) match {
        case Some(instance) => Success(instance)
        case None => Failure(new IdNotFoundException("The requested space instance does not exist"))
      }
    }
    JavaScalaUtil.getOrThrow(t)
  }

  def spacesIdInstancesInstanceIdDemotePost(id: String, instanceId: String, maxSuspendTime: String, requestInfo: RequestInfo): String = {
    // Option(maxSuspendTime) turns a null parameter into None, so the service receives an absent
    // limit instead of null.
    JavaScalaUtil.getOrThrow(
      spaceService.demote(id, instanceId, Option(maxSuspendTime))(requestInfo)
    )
  }

  def spacesIdInstancesInstanceIdQueryGet(id: String, instanceId: String, typeName: String, filter: Option[String], columns: java.util.List[String], maxResults: Option[Int], user: String, credentials: String): SpaceQueryResult = {
    // A null column list becomes None, while an empty Java list becomes Some of an empty Scala
    // list, so those two cases stay distinct.
    val col = if( columns == null) None else Option(columns.toList)
    // Some(instanceId) limits the query to one instance, whereas spacesIdQueryGet passes None to
    // query the whole space.
    JavaScalaUtil.getOrThrow(spaceService.querySpace(id, Some(instanceId), typeName, filter, col, maxResults, user, credentials))
  }

  def spacesIdInstancesInstanceIdStatisticsOperationsGet(id: String, instanceId: String): SpaceInstanceOperationsStatistics = {
    JavaScalaUtil.getOrThrow(spaceService.getDeploymentsSpacesInstanceStatistics(id, instanceId))
  }

  def spacesIdInstancesInstanceIdStatisticsReplicationGet(id: String, instanceId: String): SpaceInstanceReplicationStatistics = {
    JavaScalaUtil.getOrThrow(spaceService.getDeploymentsSpacesInstanceReplicationStatistics(id, instanceId))
  }

  def spacesIdInstancesInstanceIdStatisticsTypesGet(id: String, instanceId: String): SpaceInstanceTypesStatistics = {
    JavaScalaUtil.getOrThrow(spaceService.getSpaceInstanceRuntimeDetails(id, instanceId))
  }

  def spacesIdQueryGet(id: String, typeName: String, filter: Option[String], columns: java.util.List[String], maxResults: Option[Int], user: String, credentials: String): SpaceQueryResult = {
    val col = if( columns == null) None else Option(columns.toList)
    JavaScalaUtil.getOrThrow(spaceService.querySpace(id, None, typeName, filter, col, maxResults, user, credentials))
  }

  def spacesIdStatisticsOperationsGet(id: String): SpaceOperationsStatistics = {
    // The Option result is converted to a Try in the same way as spacesIdGet.
    val t = spaceService.getDeploymentsSpacesIdStatistics(id) match {
      case Some(spaceOperationsStatistics) => Success(spaceOperationsStatistics)
      case None => Failure(new IdNotFoundException("The requested space does not exist"))
    }
    JavaScalaUtil.getOrThrow(t)
  }

  def spacesIdStatisticsTypesGet(id: String): SpaceTypesStatistics = {
    JavaScalaUtil.getOrThrow(spaceService.getSpaceRuntimeDetails(id))
  }

  /**
   * Unlike spacesPost, this method applies no defaults: partitions, backups and requiresIsolation
   * are passed to deploySpace as given.
   */
  def spacePost(name: String, partitions: Integer, backups: Boolean, requiresIsolation: Boolean, contextProperties: Option[String], requestInfo: RequestInfo): String = {
    JavaScalaUtil.getOrThrow(
      spaceService.deploySpace(name, partitions, backups, requiresIsolation, contextProperties)(requestInfo)
    )
  }

}
