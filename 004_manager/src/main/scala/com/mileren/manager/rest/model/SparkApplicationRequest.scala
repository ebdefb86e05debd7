/*
 * Carries the settings for one Spark application; @BeanProperty adds Java-style getters, and the
 * Option fields let arguments, name and properties be left as None.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SparkApplicationRequest(
                                    @BeanProperty mainClass: String,
                                    @BeanProperty applicationJar: String,
                                    @BeanProperty applicationArguments: Option[List[String]],
                                    @BeanProperty name: Option[String],
                                    @BeanProperty sparkProperties: Option[Map[String, String]])
