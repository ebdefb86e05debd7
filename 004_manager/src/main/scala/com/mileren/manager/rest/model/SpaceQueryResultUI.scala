/*
 * Carries query output: column names, results, a flag for more remaining, and an optional explain
 * plan, each exposed through a bean getter.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SpaceQueryResultUI(@BeanProperty columns: List[String], @BeanProperty results: List[StringCollection], @BeanProperty hasMore : Boolean, @BeanProperty explainPlan: Option[String])
