/*
 * Immutable record with a required host string and optional memory, zone and string-list argument
 * values.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * BeanProperty adds Java getters like getHost; omitted optional fields are represented as None,
 * not null.
 */
case class CreateContainerRequest(@BeanProperty host: String,
                                  @BeanProperty memory: Option[String],
                                  @BeanProperty zone: Option[String],
                                  @BeanProperty vmArguments: Option[List[String]])
