/*
 * Forwards StatefulSet patch requests to KubernetesService. It converts the Java patch list to a
 * Scala List, passes requestInfo separately and unwraps the Try result through
 * JavaScalaUtil.getOrThrow.
 */
package com.mileren.manager.rest.delegators

import com.mileren.manager.rest.model.PatchJsonRequest
import com.mileren.manager.rest.requests.RequestInfo
import com.mileren.manager.rest.service.KubernetesService
import com.mileren.manager.rest.util.JavaScalaUtil

class KubernetesApiDelegator(var kubernetesService: KubernetesService) {
  def patchStatefulSet(statefulSetName: java.lang.String, patchesRequest: java.util.List[PatchJsonRequest], revertOnFailure: java.lang.Boolean
                       , requestInfo: RequestInfo): java.lang.String = {
    import scala.collection.JavaConversions._
    // A null revertOnFailure counts as true, so reverting is the default unless false is passed
    // explicitly.
    JavaScalaUtil.getOrThrow(kubernetesService.patchStatefulSet(
      statefulSetName, patchesRequest.toList, revertOnFailure == null || revertOnFailure)(requestInfo))
  }

}
