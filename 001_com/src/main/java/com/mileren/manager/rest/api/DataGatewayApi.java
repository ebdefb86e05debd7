/*
 * Declares the data-gateway endpoints: delete by id, get by id, and create from query parameters.
 * Each body only throws UnsupportedOperationException. AbstractServlet has no specific handler for
 * that exception, so if a subclass does not override a method, the generic handler answers with
 * 500 and the exception's class name and message.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.ProcessingUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Carries no class-level mapping; the /v2 prefix comes from a subclass such as
 * DataGatewayApiController.
 */
public class DataGatewayApi extends AbstractServlet {

    /**
     * @param id Data-gateway ID
     */
    @RequestMapping(value = "/data-gateway/{id}",
            produces = { "text/plain" },
            method = RequestMethod.DELETE)
    ResponseEntity<String> dataGatewayIdDelete( @PathVariable("id") String id,
                                                HttpServletRequest servletRequest,
                                                HttpServletResponse servletResponse) {
        // In this plain path variable, Spring may drop a dotted tail from the id.
        // DataGatewayApiController redeclares the mapping to keep it.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return The processing unit of the data-gateway
     * @param id Data-gateway ID
     */
    @RequestMapping(value = "/data-gateway/{id}",
            method = RequestMethod.GET)
    ResponseEntity<ProcessingUnit> dataGatewayIdGet( @PathVariable("id") String id,
                                                     HttpServletRequest servletRequest,
                                                     HttpServletResponse servletResponse) {
        // Reached only through an unoverridden subclass; otherwise the override returns the
        // processing unit.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @param name Name of the data-gateway
     * @param instances Number of instances
     * @param contextProperties Context properties
     */
    @RequestMapping(value = "/data-gateway",
            produces = { "text/plain" },
            method = RequestMethod.POST)
    ResponseEntity<String> dataGatewayPost( @RequestParam(value = "name", required = true) String name,
                                            @RequestParam(value = "instances", required = false) Integer instances,
                                            @RequestParam(value = "contextProperties", required = false) String contextProperties,
                                            HttpServletRequest servletRequest,
                                            HttpServletResponse servletResponse) {
        // name is required, so Spring rejects a request without it before this method runs.
        // instances is null when absent, and contextProperties arrives as an unparsed string.
        throw new UnsupportedOperationException("Not Implemented!");
    }

}
