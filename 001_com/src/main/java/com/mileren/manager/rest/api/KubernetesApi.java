/*
 * Declares the PATCH route for a named stateful set, taking a list of patch operations and an
 * optional revert flag and answering in plain text; the body here only throws, so a subclass has
 * to override the method for the route to do any work.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.PatchJsonRequest;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class KubernetesApi extends AbstractServlet {
    /**
     * The controller override carries no mapping of its own, so the path, PATCH method and
     * text/plain output come from this declaration.
     */
    @RequestMapping(value = "/kubernetes/statefulsets/{name}",
            produces = {"text/plain"},
            method = RequestMethod.PATCH)
    ResponseEntity<String> kubernetesStatefulsetsNamePatch(@PathVariable("name") String name, @RequestBody List<PatchJsonRequest> patchRequest, @RequestParam(value = "revertOnFailure", required = false) Boolean revertOnFailure, HttpServletRequest request, HttpServletResponse response) {
        // Reached only if no subclass overrides this method.
        throw new UnsupportedOperationException("Not Implemented!");
    }
}
