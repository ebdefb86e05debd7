/*
 * Immutable host record whose @BeanProperty fields also get JavaBean getters such as getName and
 * getContainers.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class Host (@BeanProperty val name:String,
            		@BeanProperty val address: String,
            		@BeanProperty val containers:List[String])
