/*
 * Immutable record of one request, with its times held as strings; BeanProperty adds Java getters,
 * and the getters of the Option fields return the Option itself, possibly None.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class Request(
    @BeanProperty id: String,
    @BeanProperty description: String,
    @BeanProperty status: String,

    @BeanProperty statusUrl: Option[String],
    @BeanProperty submittedBy: String,
    @BeanProperty submittedFrom: String,
    @BeanProperty submittedAt: String,

    @BeanProperty completedAt: Option[String],
    @BeanProperty error: Option[String],
    @BeanProperty result: Option[Map[String,String]])
