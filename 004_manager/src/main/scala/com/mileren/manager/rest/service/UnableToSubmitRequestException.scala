/*
 * A case class exception with equality based on the message field alone.
 */
package com.mileren.manager.rest.service

case class UnableToSubmitRequestException(message: String) extends Exception(message)
