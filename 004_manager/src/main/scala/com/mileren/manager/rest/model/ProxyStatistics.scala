package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Holds proxy statistics: a hash map count and a proxy count size.
 */
case class ProxyStatistics(@BeanProperty hashMapCount: Int, @BeanProperty proxyCountSize: Int) {}
