/*
 * Mutable Java ArrayList of ResourceLimit entries; each new instance starts empty.
 */
package com.mileren.manager.rest.model

import java.util.ArrayList


case class ResourceLimits() extends ArrayList[ResourceLimit]
