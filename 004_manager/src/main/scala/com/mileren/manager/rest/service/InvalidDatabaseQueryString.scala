/*
 * DbService throws this when the driver refuses the URL or connecting fails.
 */
package com.mileren.manager.rest.service

case class InvalidDatabaseQueryString(message: String) extends Exception(message)
