/*
 * DbService throws this when connecting fails with an SQLState of class 28.
 */
package com.mileren.manager.rest.service

case class InvalidUsernameOrPassword(message: String) extends Exception(message)
