/*
 * Immutable record for one table index, naming its columns as plain strings; @BeanProperty adds
 * getters like getIndexType.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class DbTableIndexInfo (
                         @BeanProperty name : String,
                         @BeanProperty orderType : String,
                         @BeanProperty indexType : String,
                         @BeanProperty columns : List[String]
                       )
