/*
 * Holds one immutable snapshot of operation statistics as a flat record. Each operation kind has a
 * Long count and a Double per-second rate, alongside object, notify-template, connection and
 * transaction counts and two timestamps. Bean annotations add Java-style getters beside the Scala
 * accessors.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SpaceInstanceOperationsStatistics(@BeanProperty adminTimestamp: Long,
                                             @BeanProperty timestamp: Long,
                                             @BeanProperty writeCount: Long,
                                             @BeanProperty writePerSecond: Double,
                                             @BeanProperty readCount: Long,
                                             @BeanProperty readPerSecond: Double,
                                             @BeanProperty takeCount: Long,
                                             @BeanProperty takePerSecond: Double,
                                             @BeanProperty updateCount: Long,
                                             @BeanProperty updatePerSecond: Double,
                                             @BeanProperty changeCount: Long,
                                             @BeanProperty changePerSecond: Double,
                                             @BeanProperty notifyRegistrationCount: Long,
                                             @BeanProperty notifyRegistrationPerSecond: Double,
                                             @BeanProperty notifyTriggerCount: Long,
                                             @BeanProperty notifyTriggerPerSecond: Double,
                                             @BeanProperty notifyAckCount: Long,
                                             @BeanProperty notifyAckPerSecond: Double,
                                             @BeanProperty executeCount: Long,
                                             @BeanProperty executesPerSecond: Double,
                                             @BeanProperty objectCount: Long,
                                             @BeanProperty notifyTemplateCount: Long,
                                             @BeanProperty activeConnectionCount: Long,
                                             @BeanProperty activeTransactionCount: Long)
