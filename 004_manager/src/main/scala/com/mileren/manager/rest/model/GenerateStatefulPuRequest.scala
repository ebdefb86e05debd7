/*
 * Request model bundling space configuration, database table metadata and database settings, each
 * exposed through bean getters.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class GenerateStatefulPuRequest(@BeanProperty spaceConfig: SpaceConfig,
                                     @BeanProperty dbMetadata: List[DbTableInfo], @BeanProperty dbConfig: DbConfig)
