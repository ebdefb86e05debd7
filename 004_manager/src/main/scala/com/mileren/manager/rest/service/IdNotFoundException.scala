/*
 * A case class exception, so handlers can match it and extract its message.
 */
package com.mileren.manager.rest.service

case class IdNotFoundException(message: String) extends Exception(message)
