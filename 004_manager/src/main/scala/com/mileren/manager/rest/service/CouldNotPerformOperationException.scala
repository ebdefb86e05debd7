/*
 * An exception whose message is handed to Exception, so getMessage returns it.
 */
package com.mileren.manager.rest.service

case class CouldNotPerformOperationException(message: String) extends Exception(message)
