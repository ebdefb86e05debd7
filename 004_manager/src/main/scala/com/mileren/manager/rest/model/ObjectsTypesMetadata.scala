/*
 * Named, mutable map from string keys to ObjectTypeMetadata, created empty.
 */
package com.mileren.manager.rest.model

import scala.collection.mutable

case class ObjectsTypesMetadata() extends mutable.HashMap[String, ObjectTypeMetadata]
