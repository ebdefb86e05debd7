package com.mileren.manager.rest.requests

/**
 * Who submitted a request, from where and when (yyyy-MM-dd HH:mm:ss), and the REST base URL
 * that its status URL is relative to.
 */
case class RequestInfo(submittedBy: String, submittedFrom: String, submittedAt: String, baseUrl: String)
