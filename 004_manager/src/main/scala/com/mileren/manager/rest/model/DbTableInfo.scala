/*
 * Immutable record for a whole table that nests DbTableColumnInfo and DbTableIndexInfo values,
 * with a getter added by @BeanProperty for each field.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class DbTableInfo(
                        @BeanProperty name : String,
                        @BeanProperty suggestedClassName : String,
                        @BeanProperty schema : Option[String],
                        @BeanProperty catalog : Option[String],
                        @BeanProperty tableType : String,
                        @BeanProperty columns : List[DbTableColumnInfo],
                        @BeanProperty indexes : Option[List[DbTableIndexInfo]],
                        @BeanProperty isUIDColumnExist: Boolean,
                        @BeanProperty primaryKeys: Option[List[String]],
                        @BeanProperty broadcastObject: Boolean,
                        @BeanProperty storageOptimized: Boolean
                      )
