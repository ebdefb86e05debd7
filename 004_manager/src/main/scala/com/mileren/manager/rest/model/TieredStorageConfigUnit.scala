/*
 * Pairs a rule type string with a rule config string, each with its own bean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class TieredStorageConfigUnit(

                                    @BeanProperty ruleType: String,
                                    @BeanProperty ruleConfig: String
                                  )
