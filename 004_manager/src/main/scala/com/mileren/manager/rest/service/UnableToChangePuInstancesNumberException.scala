/*
 * An exception whose only field, message, is also its getMessage text.
 */
package com.mileren.manager.rest.service

case class UnableToChangePuInstancesNumberException(message: String) extends Exception(message)
