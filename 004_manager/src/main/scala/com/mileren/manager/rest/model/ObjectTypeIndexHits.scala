/*
 * Pairs a name with its index-hit count and a preformatted percentage string.
 */
package com.mileren.manager.rest.model

case class ObjectTypeIndexHits(@scala.beans.BeanProperty name: String, @scala.beans.BeanProperty indexHits: Long, @scala.beans.BeanProperty indexHitsPerc: String) {

}
