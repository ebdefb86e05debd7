/*
 * An exception holding only a message string, passed straight to Exception.
 */
package com.mileren.manager.rest.service

case class VirtualMachineStatisticsNotAvailableException(message: String) extends Exception(message)
