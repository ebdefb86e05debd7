package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.CreateContainerRequest;
import com.mileren.manager.rest.model.JvmDetails;
import com.mileren.manager.rest.model.JvmStatistics;
import com.mileren.manager.rest.model.ProcessingUnitInstanceContainer;
import com.mileren.manager.rest.model.TransportDetails;
import com.mileren.manager.rest.model.TransportStatistics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Declares the container endpoints and their mappings. Each body throws so that a subclass must
 * override it, and ContainersApiController does.
 */
public class ContainersApi extends AbstractServlet{

    /**
     * @return Returns a list of Processing Unit Instance containers
     */
    @RequestMapping(value = "/containers",
            method = RequestMethod.GET)
    ResponseEntity<List<ProcessingUnitInstanceContainer>> containersGet( HttpServletRequest servletRequest,
                                                                         HttpServletResponse servletResponse) {
        // A subclass override inherits this GET mapping, so the override needs no annotations of
        // its own.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @param id Processing Unit Instance Container ID
     */
    @RequestMapping(value = "/containers/{id}",
            produces = { "text/plain" },
            method = RequestMethod.DELETE)
    ResponseEntity<String> containersIdDelete( @PathVariable("id") String id,
                                               HttpServletRequest servletRequest,
                                               HttpServletResponse servletResponse) {
        // Deletion is asynchronous in the controller, which answers 202 with a plain-text body.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object containing information about the Java Virtual Machine running the Processing Unit Instance
     * @param id Processing Unit Instance Container ID
     */
    @RequestMapping(value = "/containers/{id}/details/jvm",
            method = RequestMethod.GET)
    ResponseEntity<JvmDetails> containersIdDetailsJvmGet( @PathVariable("id") String id,
                                                          HttpServletRequest servletRequest,
                                                          HttpServletResponse servletResponse) {
        // JVM details are read per container id. An unknown id is expected to surface as a handled
        // exception.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object containing information about the transport used to communicate with the Processing Unit Instance
     * @param id Processing Unit Instance Container ID
     */
    @RequestMapping(value = "/containers/{id}/details/transport",
            method = RequestMethod.GET)
    ResponseEntity<TransportDetails> containersIdDetailsTransportGet( @PathVariable("id") String id,
                                                                      HttpServletRequest servletRequest,
                                                                      HttpServletResponse servletResponse) {
        // Transport details of a single container.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object containing information about the Processing Unit Instance Container
     * @param id Processing Unit Instance Container ID
     */
    @RequestMapping(value = "/containers/{id}",
            method = RequestMethod.GET)
    ResponseEntity<ProcessingUnitInstanceContainer> containersIdGet( @PathVariable("id") String id,
                                                                     HttpServletRequest servletRequest,
                                                                     HttpServletResponse servletResponse) {
        // Single container lookup. It has no produces clause, so the response uses default content
        // negotiation.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @param id Processing Unit Instance Container ID
     */
    @RequestMapping(value = "/containers/{id}/restart",
            produces = { "text/plain" },
            method = RequestMethod.POST)
    ResponseEntity<String> containersIdRestartPost( @PathVariable("id") String id,
                                                    HttpServletRequest servletRequest,
                                                    HttpServletResponse servletResponse) {
        // The restart answers 202 in the controller. It only starts the operation and does not
        // wait for it to finish.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object containing the JVM statistics of the container
     * @param id Processing Unit Instance Container ID
     */
    @RequestMapping(value = "/containers/{id}/statistics/jvm",
            method = RequestMethod.GET)
    ResponseEntity<JvmStatistics> containersIdStatisticsJvmGet( @PathVariable("id") String id,
                                                                HttpServletRequest servletRequest,
                                                                HttpServletResponse servletResponse) {
        // JVM statistics of the container, served as a snapshot per request.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @return An object containing the transport statistics of the container
     * @param id Processing Unit Instance Container ID
     */
    @RequestMapping(value = "/containers/{id}/statistics/transport",
            method = RequestMethod.GET)
    ResponseEntity<TransportStatistics> containersIdStatisticsTransportGet( @PathVariable("id") String id,
                                                                            HttpServletRequest servletRequest,
                                                                            HttpServletResponse servletResponse) {
        // Transport statistics of the container. They may be unavailable, which the handlers turn
        // into 403.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * @param details Parameters of a new container
     */
    @RequestMapping(value = "/containers",
            produces = { "text/plain" },
            method = RequestMethod.POST)
    ResponseEntity<String> containersPost( @RequestBody CreateContainerRequest details,
                                           HttpServletRequest servletRequest,
                                           HttpServletResponse servletResponse) {
        // The body is bound from the request JSON. The controller answers 202 with a text result.
        throw new UnsupportedOperationException("Not Implemented!");
    }

}
