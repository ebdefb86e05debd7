/*
 * Request model carrying a processing unit's name and resource string, plus optional topology, SLA
 * settings and context properties.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

/**
 * Optional settings are typed as Option, so generated getters such as getSla return the Option
 * itself rather than an unwrapped value.
 */
case class ProcessingUnitRequest(
                                  @BeanProperty name: String,
                                  @BeanProperty resource: String,
                                  @BeanProperty topology: Option[ProcessingUnitTopology],
                                  @BeanProperty sla: Option[ProcessingUnitSLA],
                                  @BeanProperty contextProperties : Option[Map[String,String]])
