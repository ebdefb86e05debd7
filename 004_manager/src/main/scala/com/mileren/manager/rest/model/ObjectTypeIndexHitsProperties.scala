/*
 * A mutable Java ArrayList of index-hit records that adds no members of its own.
 */
package com.mileren.manager.rest.model

import java.util.ArrayList

case class ObjectTypeIndexHitsProperties() extends ArrayList[ObjectTypeIndexHits] {
}
