/*
 * An exception that wraps one message, passed unchanged to the Exception constructor.
 */
package com.mileren.manager.rest.service

case class TransportStatisticsNotAvailableException(message: String) extends Exception(message)
