/*
 * Space record of name, processing unit name, topology and instance ids, each with a generated
 * JavaBean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class Space(@BeanProperty name: String,
                 @BeanProperty processingUnitName: String,
                 @BeanProperty topology: ProcessingUnitTopology,
                 @BeanProperty instancesIds: List[String])
