/*
 * Immutable record of three strings, with @BeanProperty generating JavaBean getters such as
 * getIndexType and getMethod.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class IndexAndTypes (@BeanProperty val name:String,
    		                  @BeanProperty val indexType: String,
    		                  @BeanProperty val method:String)
