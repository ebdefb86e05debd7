package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Immutable snapshot of one instance, with its host address, mode text and process id, plus
 * suspend details that may be absent.
 */
case class ProcessingUnitInstanceInfo(
                         @BeanProperty processingUnitName: String,
                         @BeanProperty id: String,
                         @BeanProperty hostId: String,
                         @BeanProperty hostAddress: String,
                         @BeanProperty mode: String,
                         @BeanProperty pid: Long,
                         @BeanProperty suspendInfo: Option[SuspendInfo])
