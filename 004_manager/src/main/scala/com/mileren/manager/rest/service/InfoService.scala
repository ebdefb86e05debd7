/*
 * Builds a snapshot of the running platform for the REST layer. It gathers version strings from
 * PlatformVersion, the JVM start time, the admin's lookup groups, and the manager cluster's hosts
 * and type from SystemInfo into one EnvironmentInfo.
 */
package com.mileren.manager.rest.service

import java.lang.management.ManagementFactory
import java.sql.Timestamp

import com.mileren.internal.version.PlatformVersion
import com.mileren.manager.rest.model.EnvironmentInfo
import com.mileren.start.SystemInfo
import org.ralrario.admin.internal.admin.DefaultAdmin

import scala.collection.JavaConversions._

class InfoService(implicit val admin: DefaultAdmin) {

  def infoGet: EnvironmentInfo = {
    val version: String = PlatformVersion.getVersion
    val build: String = PlatformVersion.getOfficialVersion
    val revision: String = PlatformVersion.getRevision
    // The runtime MXBean gives the JVM start time in milliseconds since the epoch, and Timestamp
    // renders it as a local-time string.
    val startTime: String = new Timestamp(ManagementFactory.getRuntimeMXBean.getStartTime).toString
    // Groups are joined with commas and no spaces; with no groups this yields an empty string.
    val lookupGroups: String = admin.getGroups.mkString(",")
    val managers: List[String] = SystemInfo.singleton().getManagerClusterInfo.getHosts.toList
    val clusterType: String = SystemInfo.singleton().getManagerClusterInfo.getManagerClusterType.toString

    new EnvironmentInfo(version, build, revision, startTime, lookupGroups, managers, clusterType)
  }

}
