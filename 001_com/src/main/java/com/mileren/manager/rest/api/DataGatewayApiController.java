/*
 * Serves the data-gateway endpoints under /v2 through PuApiDelegator. Get returns 200. Delete and
 * create return 202 with the delegator's string and a RequestInfo for the caller. Create first
 * fills in defaults, then wraps the optional properties for the delegator's Scala signature.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.PuApiDelegator;
import com.mileren.manager.rest.model.ProcessingUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import scala.Option;

@Controller
@RequestMapping("/v2")
public class DataGatewayApiController extends DataGatewayApi {

    @Resource
    private PuApiDelegator puApiDelegator;

    @Override
    ResponseEntity<ProcessingUnit> dataGatewayIdGet(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        return ResponseEntity.ok(puApiDelegator.datagatewayIdGet(id));
    }

    /**
     * The {id:.+} pattern makes the whole last path segment the id. Without it, Spring's suffix
     * matching could bind a.b as just a.
     */
    @Override
    @RequestMapping(value = "/data-gateway/{id:.+}",
            produces = { "text/plain" },
            method = RequestMethod.DELETE)
    ResponseEntity<String> dataGatewayIdDelete(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // A fixed true is always passed as the second argument, so a caller cannot change it.
        return new ResponseEntity<String>(puApiDelegator.dataGatewayIdDelete(id,true,createRequestInfo(servletRequest)), HttpStatus.ACCEPTED);
    }

	@Override
    ResponseEntity<String> dataGatewayPost(@RequestParam(value = "name", required = true) String name,
                                          @RequestParam(value = "instances", required = false) Integer instances,
                                          @RequestParam(value = "contextProperties", required = false) String contextProperties,
										  HttpServletRequest servletRequest,
										  HttpServletResponse servletResponse) {
		// A missing instances count defaults to 1: no parameter gives 1, and instances=3 gives 3.
		Integer partitionsGetOrElse = instances == null ? 1 : instances;
        // Option.apply turns a null contextProperties into None and any string, even an empty one,
        // into Some.
        String result = puApiDelegator.dataGatewayPost(name, partitionsGetOrElse, Option.apply(contextProperties), createRequestInfo(servletRequest));
        return new ResponseEntity<>(result,HttpStatus.ACCEPTED);
	}
}
