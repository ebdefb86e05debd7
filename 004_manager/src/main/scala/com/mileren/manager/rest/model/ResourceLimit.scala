/*
 * Named limit holding an exact BigDecimal amount plus format and size strings.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty


case class ResourceLimit(
    @BeanProperty name: String,
    @BeanProperty number: java.math.BigDecimal,
    @BeanProperty format: String,
    @BeanProperty size: String)
