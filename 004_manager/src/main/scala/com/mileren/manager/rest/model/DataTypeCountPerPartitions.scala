/*
 * A mutable Java ArrayList of DataTypeCountPerPartition entries that adds no fields or methods of
 * its own.
 */
package com.mileren.manager.rest.model

import java.util

case class DataTypeCountPerPartitions()
  extends util.ArrayList[ DataTypeCountPerPartition ] {
}
