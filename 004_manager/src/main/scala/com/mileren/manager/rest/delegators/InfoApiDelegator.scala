/*
 * Returns the environment info from InfoService directly, with no unwrapping.
 */
package com.mileren.manager.rest.delegators

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service.InfoService

class InfoApiDelegator(var infoService: InfoService) {

  def infoGet(): EnvironmentInfo = {
    infoService.infoGet
  }

}
