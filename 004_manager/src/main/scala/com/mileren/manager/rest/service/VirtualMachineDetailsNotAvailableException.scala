/*
 * An exception carrying one message, which handlers can match on by type.
 */
package com.mileren.manager.rest.service

case class VirtualMachineDetailsNotAvailableException(message: String) extends Exception(message)
