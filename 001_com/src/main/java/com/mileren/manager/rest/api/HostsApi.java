/*
 * Declares the host endpoints: list hosts, get one host, list its containers, its OS details and
 * OS statistics, and change log levels. Every body here only throws UnsupportedOperationException.
 * A subclass must therefore override each method it serves, as HostsApiController does for all
 * six. The overrides do not repeat @RequestMapping; Spring reads the mapping from these
 * declarations. An unoverridden method reaches AbstractServlet's generic handler and answers 500
 * with the exception's class name and message.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.Host;
import com.mileren.manager.rest.model.LogLevelData;
import com.mileren.manager.rest.model.OperatingSystemDetails;
import com.mileren.manager.rest.model.OperatingSystemStatistics;
import com.mileren.manager.rest.model.ProcessingUnitInstanceContainer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * No class-level mapping here; HostsApiController supplies the /v2 prefix.
 */
public class HostsApi extends AbstractServlet {

    /**
     * @return Returns a list of the hosts
     */
    @RequestMapping(value = "/hosts",
            method = RequestMethod.GET)
    ResponseEntity<List<Host>> hostsGet( HttpServletRequest servletRequest,
                                         HttpServletResponse servletResponse) {
        // The /hosts list takes no parameters, paging or filter.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return The containers of the host
     * @param id Host ID
     */
    @RequestMapping(value = "/hosts/{id}/containers",
            method = RequestMethod.GET)
    ResponseEntity<List<ProcessingUnitInstanceContainer>> hostsIdContainersGet( @PathVariable("id") String id,
                                                                                HttpServletRequest servletRequest,
                                                                                HttpServletResponse servletResponse) {
        // The host id comes from the path segment before /containers.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object containing information about the OS of the host
     * @param id Host ID
     */
    @RequestMapping(value = "/hosts/{id}/details/os",
            method = RequestMethod.GET)
    ResponseEntity<OperatingSystemDetails> hostsIdDetailsOsGet( @PathVariable("id") String id,
                                                                HttpServletRequest servletRequest,
                                                                HttpServletResponse servletResponse) {
        // OS details are served at /details/os, separate from the changing figures under
        // /statistics/os below.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object describing the host
     * @param id Host ID
     */
    @RequestMapping(value = "/hosts/{id}",
            method = RequestMethod.GET)
    ResponseEntity<Host> hostsIdGet( @PathVariable("id") String id,
                                     HttpServletRequest servletRequest,
                                     HttpServletResponse servletResponse) {
        // A plain {id} variable, so a dotted host id may lose its last suffix to Spring's suffix
        // matching.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @param id Host ID
     * @param data Parameters for changing log level
     */
    @RequestMapping(value = "/hosts/{id}/log-level",
            produces = { "text/plain" },
            method = RequestMethod.POST)
    ResponseEntity<String> hostsIdLogLevelPost( @PathVariable("id") String id,
                                                @RequestBody LogLevelData data,
                                                HttpServletRequest servletRequest,
                                                HttpServletResponse servletResponse) {
        // Spring binds the request body to LogLevelData before this runs, and the reply is
        // declared as text/plain. The override reads pid, log and level from that body.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object containing statistics of the OS
     * @param id Host ID
     */
    @RequestMapping(value = "/hosts/{id}/statistics/os",
            method = RequestMethod.GET)
    ResponseEntity<OperatingSystemStatistics> hostsIdStatisticsOsGet( @PathVariable("id") String id,
                                                                      HttpServletRequest servletRequest,
                                                                      HttpServletResponse servletResponse) {
        // OS statistics of the host with this id.
        throw new UnsupportedOperationException("Not Implemented!");
    }

}
