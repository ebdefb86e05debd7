/*
 * Immutable snapshot of a JVM's start time, JMX URL, VM name, version and vendor, process id,
 * arguments, class paths, heap and non-heap memory limits in bytes, system properties and
 * environment variables.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class JvmDetails(@BeanProperty startTime: Long,
                      @BeanProperty jmxUrl: String,
                      @BeanProperty vmName: String,
                      @BeanProperty vmVersion: String,
                      @BeanProperty vmVendor: String,
                      @BeanProperty pid: Long,
                      @BeanProperty inputArguments: List[String],
                      @BeanProperty bootClassPath: String,
                      @BeanProperty classPath: String,
                      @BeanProperty memoryHeapInitInBytes: Long,
                      @BeanProperty memoryHeapMaxInBytes: Long,
                      @BeanProperty memoryNonHeapInitInBytes: Long,
                      @BeanProperty memoryNonHeapMaxInBytes: Long,
                      @BeanProperty systemProperties: Map[String, String],
                      @BeanProperty environmentVariables: Map[String, String])
