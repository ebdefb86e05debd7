/*
 * A mutable Scala HashMap from a string key to a DataTypeCountPerPartitions list.
 */
package com.mileren.manager.rest.model

import scala.collection.mutable

case class DataTypeCountPerTypeAndPartitions()
  extends mutable.HashMap[ String, DataTypeCountPerPartitions ] {
}
