/*
 * Wraps a list of strings and exposes it through a Java-style getValues getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class StringCollection(

                             @BeanProperty values: List[String]
                           )
