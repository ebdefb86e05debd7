/*
 * Serves /v2/requests by overriding all three RequestsApi methods and passing each to the injected
 * RequestApiDelegator. Reads reply 200 with the delegator's result, and delete replies 200 with no
 * body.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.RequestApiDelegator;
import com.mileren.manager.rest.model.Request;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/v2")
public class RequestsApiController extends RequestsApi {

    @Resource
    private RequestApiDelegator requestApiDelegator;

    @Override
    ResponseEntity<Request> requestsIdGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(requestApiDelegator.requestsIdGet(id));
    }

    @Override
    ResponseEntity<List<Request>> requestsGet(@RequestParam(value = "status", required = false) List<String> status, HttpServletRequest request, HttpServletResponse response) {
        // A missing status filter reaches the delegator as null.
        return ResponseEntity.ok(requestApiDelegator.requestsGet(status));
    }

    @Override
    ResponseEntity<Void> requestsIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        // The delete runs first. If it throws, the 200 reply below is never built and the
        // exception propagates to Spring.
        requestApiDelegator.requestsIdDelete(id);
        return new ResponseEntity(HttpStatus.OK);
    }
}
