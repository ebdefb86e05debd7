/*
 * Holds one space's deployment settings: names, project coordinates, partition count, memory sizes
 * as strings, and security, mirror and high-availability flags. BeanProperty adds a Java-style
 * getter for each field.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Immutable: changes go through copy, and equality compares all thirteen fields, including the
 * optional Hibernate dialect.
 */
case class SpaceConfig(
                        @BeanProperty spaceName: String,
                        @BeanProperty serviceName: String,
                        @BeanProperty projectGroup: String,
                        @BeanProperty projectVersion: String,
                        @BeanProperty hibernateVersion: String,
                        @BeanProperty numberOfPartitions: Int,
                        @BeanProperty memoryPerInstance: String,
                        @BeanProperty mirrorMemory: String,
                        @BeanProperty memoryXtendType: String,
                        @BeanProperty secured: Boolean,
                        @BeanProperty mirror: Boolean,
                        @BeanProperty ha: Boolean,
                        @BeanProperty hibernateDialect: Option[String]
                      )
