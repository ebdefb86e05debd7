/*
 * An exception that carries a deployment name as well as its message.
 */
package com.mileren.manager.rest.service

/**
 * The deploymentName field is kept apart from the message text that Exception exposes.
 */
case class ResourceInUseException(message: String, deploymentName: String) extends Exception(message)
