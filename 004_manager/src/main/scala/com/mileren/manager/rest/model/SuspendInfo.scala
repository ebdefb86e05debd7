/*
 * Holds one suspend type string, readable through a Java-style getSuspendType getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SuspendInfo(

                        @BeanProperty suspendType: String
                      )
