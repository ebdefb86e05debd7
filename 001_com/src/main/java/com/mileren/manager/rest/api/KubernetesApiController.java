/*
 * Serves the stateful-set PATCH route under the /v2 prefix by overriding the base method and
 * passing the set name, patch list, revert flag and request info built from the servlet request to
 * an injected delegator, whose string result becomes the response body.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.KubernetesApiDelegator;
import com.mileren.manager.rest.model.PatchJsonRequest;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/v2")
public class KubernetesApiController extends KubernetesApi {

	@Resource
	private KubernetesApiDelegator kubernetesApiDelegator;

	/**
	 * PATCH /kubernetes/statefulsets/{name} : Patch a stateful set
	 *
	 * @param name name of the stateful set (required)
	 * @param patchRequest (required)
	 * @return OK (status code 200)
	 */
	@Override
	ResponseEntity<String> kubernetesStatefulsetsNamePatch(@PathVariable("name") String name, @RequestBody List<PatchJsonRequest> patchRequest,
														   @RequestParam(value = "revertOnFailure", required = false) Boolean revertOnFailure,
														   HttpServletRequest request, HttpServletResponse response) {
		// revertOnFailure is forwarded unchanged, so it is null when the parameter is absent; the
		// result is always wrapped as 200 OK, and this method produces no other status.
		return ResponseEntity.ok(kubernetesApiDelegator.patchStatefulSet(name, patchRequest, revertOnFailure, createRequestInfo(request)));
	}
}
