/*
 * REST query result holding column names, a list of StringCollection results and a hasMore flag,
 * each with bean getters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class SpaceQueryResult(

                             @BeanProperty val columns: List[String],
                             @BeanProperty val results: List[StringCollection],
                             @BeanProperty val hasMore: Boolean

                           )
