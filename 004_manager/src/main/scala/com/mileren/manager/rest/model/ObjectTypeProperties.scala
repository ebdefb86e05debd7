/*
 * Immutable record pairing a name and object type with a storage-optimized flag.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class ObjectTypeProperties(@BeanProperty name: String,
                                @BeanProperty objectType: String,
                                @BeanProperty storageOptimized: Boolean)
