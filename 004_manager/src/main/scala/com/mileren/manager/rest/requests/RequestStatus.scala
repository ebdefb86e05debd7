package com.mileren.manager.rest.requests

/**
 * The states of a request, in lower case as the status filter compares them.
 */
object RequestStatus {
  def Running(): String = "running"

  def Successful(): String = "successful"

  def Failed(): String = "failed"
}
