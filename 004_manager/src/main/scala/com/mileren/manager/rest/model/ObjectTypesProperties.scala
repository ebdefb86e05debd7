/*
 * Named, mutable Java list type for ObjectTypeProperties entries, created empty.
 */
package com.mileren.manager.rest.model

import java.util.ArrayList

case class ObjectTypesProperties() extends ArrayList[ObjectTypeProperties]
