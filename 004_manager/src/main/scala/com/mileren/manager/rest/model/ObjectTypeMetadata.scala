/*
 * Immutable record of one object type's id, routing string, broadcast flag and optional index
 * list.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * BeanProperty adds Java-style getters such as getRouting to each field.
 */
case class ObjectTypeMetadata(@BeanProperty id: String,
                              @BeanProperty routing: String,
                              @BeanProperty broadcast: Boolean,
                              @BeanProperty indexes: Option[List[IndexAndTypes]])
