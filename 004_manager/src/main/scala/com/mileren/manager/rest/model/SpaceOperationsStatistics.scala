/*
 * Immutable snapshot of space operation statistics for the REST model. It pairs a count with a
 * per-second rate for each operation kind, and adds a few counts that have no rate. @BeanProperty
 * generates JavaBean getters such as getWriteCount next to the Scala accessors, so bean-based
 * tooling sees every field as a property.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Parameters are positional, so the case-class apply and copy take them in this order, and
 * reordering or inserting one changes every constructor call. Bean names come straight from field
 * names: executesPerSecond gives getExecutesPerSecond, while its count is getExecuteCount.
 */
case class SpaceOperationsStatistics(

                                      @BeanProperty val size: Int,
                                      @BeanProperty val timestamp: Long,
                                      @BeanProperty val writeCount: Long,
                                      @BeanProperty val writePerSecond: Double,
                                      @BeanProperty val readCount: Long,
                                      @BeanProperty val readPerSecond: Double,
                                      @BeanProperty val takeCount: Long,
                                      @BeanProperty val takePerSecond: Double,
                                      @BeanProperty val updateCount: Long,
                                      @BeanProperty val updatePerSecond: Double,
                                      @BeanProperty val changeCount: Long,
                                      @BeanProperty val changePerSecond: Double,
                                      @BeanProperty val notifyRegistrationCount: Long,
                                      @BeanProperty val notifyRegistrationPerSecond: Double,
                                      @BeanProperty val notifyTriggerCount: Long,
                                      @BeanProperty val notifyTriggerPerSecond: Double,
                                      @BeanProperty val notifyAckCount: Long,
                                      @BeanProperty val notifyAckPerSecond: Double,
                                      @BeanProperty val executeCount: Long,
                                      @BeanProperty val executesPerSecond: Double,
                                      @BeanProperty val objectCount: Long,
                                      @BeanProperty val notifyTemplateCount: Long,
                                      @BeanProperty val activeConnectionCount: Long,
                                      @BeanProperty val activeTransactionCount: Long
                                    )
