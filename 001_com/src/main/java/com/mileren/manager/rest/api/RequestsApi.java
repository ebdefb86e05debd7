/*
 * Declares the /requests endpoints as Spring mappings: a list with an optional status filter,
 * fetching one request and deleting one request. Each body throws UnsupportedOperationException
 * until a subclass overrides it, and the override inherits the route.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.Request;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class RequestsApi extends AbstractServlet {

    /**
     * status is optional and is null when absent. Spring builds the list from repeated status
     * parameters or from one comma-separated value.
     */
    @RequestMapping(value = "/requests",
            method = RequestMethod.GET)
    ResponseEntity<List<Request>> requestsGet(@RequestParam(value = "status", required = false) List<String> status,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * Declared as ResponseEntity<Void>, so the DELETE reply carries no body.
     */
    @RequestMapping(value = "/requests/{id}",
            method = RequestMethod.DELETE)
    ResponseEntity<Void> requestsIdDelete(@PathVariable("id") String id,
                                          HttpServletRequest request,
                                          HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * GET one request by id. No produces value is set, so the media type is negotiated.
     */
    @RequestMapping(value = "/requests/{id}",
            method = RequestMethod.GET)
    ResponseEntity<Request> requestsIdGet(@PathVariable("id") String id,
                                          HttpServletRequest request,
                                          HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

}
