/*
 * A mutable HashMap from string keys to TieredStorageConfigUnit values, adding no members.
 */
package com.mileren.manager.rest.model

import scala.collection.mutable.HashMap

case class TieredStorageConfig() extends HashMap[String, TieredStorageConfigUnit] {
}
