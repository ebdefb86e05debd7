/*
 * Immutable record for one database column; @BeanProperty adds a Java-style getter such as
 * getDbType for every field.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class DbTableColumnInfo(
                              @BeanProperty name: String,
                              @BeanProperty suggestedFieldName : String,
                              @BeanProperty dbType : String,
                              @BeanProperty sampleValue : Option[String]
                            )
