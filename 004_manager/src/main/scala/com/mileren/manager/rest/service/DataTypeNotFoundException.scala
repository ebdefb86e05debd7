/*
 * Exception whose only content is the message given when it is built.
 */
package com.mileren.manager.rest.service

case class DataTypeNotFoundException(message: String) extends Exception(message)
