/*
 * Looks up processing units and their instances through an admin handle and wraps each outcome in
 * Try, turning a missing id into IdNotFoundException and a rejected partition list into
 * CouldNotPerformOperationException. getProcessingUnitInstance chains the unit lookup with the
 * instance lookup and passes the first failure through unchanged. The cluster-type checks read the
 * process-wide SystemInfo singleton. The topology builders map a space or processing unit to
 * ProcessingUnitTopology, giving partition and backup counts for partitioned schemas and an
 * instance count otherwise.
 */
package com.mileren.manager.rest.util

import com.mileren.admin.ManagerClusterType
import com.mileren.manager.rest.kubernetes.KubernetesUtils
import com.mileren.manager.rest.model.ProcessingUnitTopology
import com.mileren.manager.rest.service.{CouldNotPerformOperationException, IdNotFoundException}
import com.mileren.start.SystemInfo
import org.ralrario.admin.internal.admin.DefaultAdmin
import org.ralrario.admin.internal.pu.InternalProcessingUnit
import org.ralrario.admin.pu.{ProcessingUnit, ProcessingUnitInstance}
import org.ralrario.admin.space.Space

import scala.util.{Failure, Success, Try}
import scala.collection.JavaConversions._

object DeploymentServiceUtils {

  def getGsProcessingUnitById(id: String, admin: DefaultAdmin): Try[ProcessingUnit] = {
    val pu: ProcessingUnit = admin.getProcessingUnits.getProcessingUnit(id)
    if (pu != null) return Success(pu)
    Failure(new IdNotFoundException(s"Did not find Deployment [$id] "))
  }

  def getProcessingUnitInstance(puId: String, instanceId: String, admin: DefaultAdmin): Try[ProcessingUnitInstance] = {
    getGsProcessingUnitById(puId, admin) match {
      case Success(pu) => getPuInstanceById(pu, instanceId)
      case Failure(e) => Failure(e)
    }
  }

  def getPuInstanceById(pu: ProcessingUnit, instanceId: String): Try[ProcessingUnitInstance] = {
    // A linear scan that compares ids exactly; the first match wins, and an empty instance list
    // gives the not-found failure.
    pu.getInstances.find(pui => pui.getId.equals(instanceId)) match {
      case Some(pui) => Success(pui)
      case None => Failure(new IdNotFoundException(s"Did not find processing unit instance [$instanceId]"))
    }
  }

  def validateAndCalculatePartitionsForScale(puName: String, partitionIds: List[Integer], admin: DefaultAdmin): Try[List[Integer]] = {
    try
      // Only IllegalArgumentException becomes a Failure; any other exception propagates to the
      // caller.
      Success(admin.getScaleVerticalManager.validateAndCalculatePartitionsForScale(puName, partitionIds).toList)
    catch {
      case e: IllegalArgumentException => Failure(new CouldNotPerformOperationException(e.getMessage))
    }
  }

  def isKubernetes: Boolean = {
    SystemInfo.singleton().getManagerClusterInfo.getManagerClusterType.equals(ManagerClusterType.KUBERNETES)
  }

  def isElasticGrid: Boolean = {
    SystemInfo.singleton().getManagerClusterInfo.getManagerClusterType.equals(ManagerClusterType.ELASTIC_GRID)
  }

  def isServiceGrid: Boolean = {
    SystemInfo.singleton().getManagerClusterInfo.getManagerClusterType.equals(ManagerClusterType.SERVICE_GRID)
  }

  def createDeploymentTopology(gsSpace: Space): ProcessingUnitTopology = {
    // The schema comes from the first instance only, so a space with no instances throws
    // NoSuchElementException here.
    val schema = gsSpace.getInstances.iterator.next().getClusterInfo.getSchema
    // Both partitioned schemas collapse to the label partitioned; for example, 4 partitions with 1
    // backup gives (Some(partitioned), None, Some(4), Some(1)).
    val partitioned: Boolean = schema == "partitioned" || schema == "partitioned-sync2backup"

    if (partitioned) {
      return ProcessingUnitTopology(Some("partitioned"), None, Some(gsSpace.getNumberOfInstances), Some(gsSpace.getNumberOfBackups))
    }
    // Option turns a null schema into None.
    ProcessingUnitTopology(Option(schema), Some(gsSpace.getTotalNumberOfInstances), None, None)
  }

  def createDeploymentTopology(pu: InternalProcessingUnit): ProcessingUnitTopology = {
    val clusterSchema: String = pu.getClusterSchema
    val partitioned: Boolean = clusterSchema == "partitioned" || clusterSchema == "partitioned-sync2backup"

    if (partitioned) {
      return ProcessingUnitTopology(Some("partitioned"), None, Some(pu.getPlannedNumberOfPartitions), Some(pu.getNumberOfBackups))
    }
    ProcessingUnitTopology(Option(pu.getClusterSchema), Some(pu.getPlannedNumberOfInstances), None, None)
  }

  /**
   * Any exception from the Kubernetes lookup is captured as a Failure instead of being thrown.
   */
  def doesStatefulSetExist(statefulSetName: String): Try[Boolean] = Try {
    KubernetesUtils.getInstance().existsStatefulSet(statefulSetName)
  }

}
