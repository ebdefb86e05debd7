/*
 * Immutable REST model record of transport settings: host addresses, port, thread limits and an
 * SSL flag.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class TransportDetails(@BeanProperty hostAddress:String,
                            @BeanProperty hostName:String,
                            @BeanProperty bindHost:String,
                            @BeanProperty port:Int,
                            @BeanProperty minThreads:Int,
                            @BeanProperty maxThreads:Int,
                            @BeanProperty isSslEnabled:Boolean)
