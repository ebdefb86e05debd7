/*
 * Declares the HTTP contract for the processing-unit endpoints. Each method carries a Spring
 * @RequestMapping giving the path, the HTTP method and, where set, the produced or consumed media
 * type, and every body throws UnsupportedOperationException. A subclass supplies the behaviour by
 * overriding these methods. Spring finds the mapping on the overridden declaration here, so an
 * override can leave its annotations off and still be routed. The paths fall into three groups:
 * deployed units and their instances, uploaded resources under /pus/resources, and undeployed
 * units under /pus/undeployed.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.LogLevelDataForPu;
import com.mileren.manager.rest.model.ProcessingUnit;
import com.mileren.manager.rest.model.ProcessingUnitInstance;
import com.mileren.manager.rest.model.ProcessingUnitRequest;
import com.mileren.manager.rest.model.UndeployedPuMetaData;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * Inherits from AbstractServlet, which is how subclasses reach helpers such as createRequestInfo
 * next to these mappings.
 */
public class PusApi extends AbstractServlet {

    /**
     * GET /pus returns the list of units. No produces value is set, so the response media type is
     * left to Spring's content negotiation.
     */
    @RequestMapping(value = "/pus",
            method = RequestMethod.GET)
    ResponseEntity<List<ProcessingUnit>> pusGet(HttpServletRequest request, HttpServletResponse response) {
        // This runs only when a subclass does not override the method; the request then fails with
        // this exception instead of returning data.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * DELETE on one unit with a plain-text reply. keepFile, drainMode and drainTimeout are
     * optional, so Spring passes null for any that the client omits.
     */
    @RequestMapping(value = "/pus/{id}",
            produces = {"text/plain"},
            method = RequestMethod.DELETE)
    ResponseEntity<String> pusIdDelete(@PathVariable("id") String id,
                                       @RequestParam(value = "keepFile", required = false) Boolean keepFile,
                                       @RequestParam(value = "drainMode", required = false) String drainMode,
                                       @RequestParam(value = "drainTimeout", required = false) String drainTimeout,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * GET one unit by its id, which is matched as a single path segment.
     */
    @RequestMapping(value = "/pus/{id}",
            method = RequestMethod.GET)
    ResponseEntity<ProcessingUnit> pusIdGet(@PathVariable("id") String id,
                                            HttpServletRequest request,
                                            HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * GET the instances of one unit as a list, addressed only by the unit id.
     */
    @RequestMapping(value = "/pus/{id}/instances",
            method = RequestMethod.GET)
    ResponseEntity<List<ProcessingUnitInstance>> pusIdInstancesGet(@PathVariable("id") String id,
                                                                   HttpServletRequest request,
                                                                   HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * DELETE one instance, addressed by both the unit id and the instance id, with a plain-text
     * reply.
     */
    @RequestMapping(value = "/pus/{id}/instances/{instanceId}",
            produces = {"text/plain"},
            method = RequestMethod.DELETE)
    ResponseEntity<String> pusIdInstancesInstanceIdDelete(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                          HttpServletRequest request,
                                                          HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * GET one instance, using the same two path variables as the instance DELETE.
     */
    @RequestMapping(value = "/pus/{id}/instances/{instanceId}",
            method = RequestMethod.GET)
    ResponseEntity<ProcessingUnitInstance> pusIdInstancesInstanceIdGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                                       HttpServletRequest request,
                                                                       HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/pus/{id}/instances/{instanceId}/log-level",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdInstancesInstanceIdLogLevelPost(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                                @RequestBody LogLevelDataForPu data,
                                                                HttpServletRequest request,
                                                                HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST relocate for one instance. containerId is optional and arrives as null when absent.
     */
    @RequestMapping(value = "/pus/{id}/instances/{instanceId}/relocate",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdInstancesInstanceIdRelocatePost(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                                @RequestParam(value = "containerId", required = false) String containerId,
                                                                HttpServletRequest request,
                                                                HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST to the instances collection of a unit. It takes only the unit id, with no body or query
     * parameters.
     */
    @RequestMapping(value = "/pus/{id}/instances",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdInstancesPost(@PathVariable("id") String id,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST a log level for a whole unit. It uses the same body type as the instance variant but
     * has no instance id.
     */
    @RequestMapping(value = "/pus/{id}/log-level",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdLogLevelPost(@PathVariable("id") String id,
                                             @RequestBody LogLevelDataForPu data,
                                             HttpServletRequest request,
                                             HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST quiesce on a unit, with an optional free-text description that is null when omitted.
     */
    @RequestMapping(value = "/pus/{id}/quiesce",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdQuiescePost(@PathVariable("id") String id,
                                            @RequestParam(value = "description", required = false) String description,
                                            HttpServletRequest request,
                                            HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST scale-h. target is required, so Spring answers 400 before the method runs if it is
     * missing or not an integer, for example target=abc. memory and cpu are optional strings.
     */
    @RequestMapping(value = "/pus/{id}/scale-h",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdScaleHPost(@PathVariable("id") String id,
                                           @RequestParam(value = "target", required = true) Integer target,
                                           @RequestParam(value = "memory", required = false) String memory,
                                           @RequestParam(value = "cpu", required = false) String cpu,
                                           HttpServletRequest request,
                                           HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST scale-v with all parameters optional. Spring fills partitionIds from repeated
     * parameters or from one comma-separated value; for example, partitionIds=1,2 gives the list
     * ["1","2"].
     */
    @RequestMapping(value = "/pus/{id}/scale-v",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdScaleVPost(@PathVariable("id") String id,
                                           @RequestParam(value = "partitionIds", required = false) List<String> partitionIds,
                                           @RequestParam(value = "memory", required = false) String memory,
                                           @RequestParam(value = "cpu", required = false) String cpu,
                                           @RequestParam(value = "timeout", required = false) String timeout,
                                           HttpServletRequest request,
                                           HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST unquiesce on a unit, taking only the unit id.
     */
    @RequestMapping(value = "/pus/{id}/unquiesce",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusIdUnquiescePost(@PathVariable("id") String id,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST to the same /pus path as the list endpoint; the HTTP method tells them apart. The body
     * is converted into a ProcessingUnitRequest.
     */
    @RequestMapping(value = "/pus",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusPost(@RequestBody ProcessingUnitRequest pu,
                                   HttpServletRequest request,
                                   HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * GET /pus/resources. Spring prefers a literal segment over the /pus/{id} pattern, so
     * "resources" is never taken as a unit id here.
     */
    @RequestMapping(value = "/pus/resources",
            method = RequestMethod.GET)
    ResponseEntity<List<String>> pusResourcesGet(HttpServletRequest request, HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * DELETE one resource by id, with a plain-text reply.
     */
    @RequestMapping(value = "/pus/resources/{id}",
            produces = {"text/plain"},
            method = RequestMethod.DELETE)
    ResponseEntity<String> pusResourcesIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * PUT a resource as multipart/form-data. The upload must be in a part named "file", and
     * requests with any other content type do not match this mapping.
     */
    @RequestMapping(value = "/pus/resources",
            produces = {"text/plain"},
            consumes = {"multipart/form-data"},
            method = RequestMethod.PUT)
    ResponseEntity<String> pusResourcesPut(@RequestPart("file") MultipartFile file,
                                           HttpServletRequest request,
                                           HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * GET the undeployed units. As with /pus/resources, the literal segment wins over /pus/{id}.
     */
    @RequestMapping(value = "/pus/undeployed",
        method = RequestMethod.GET)
    ResponseEntity<List<UndeployedPuMetaData>> pusUndeployedGet(HttpServletRequest request, HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * DELETE one undeployed unit by id, with a plain-text reply.
     */
    @RequestMapping(value = "/pus/undeployed/{id}",
        produces = {"text/plain"},
        method = RequestMethod.DELETE)
    ResponseEntity<String> pusUndeployedIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST a new ip for one instance of an undeployed unit. Both ip and validateIp are required,
     * and validateIp is converted from text such as "true" or "false".
     */
    @RequestMapping(value = "/pus/undeployed/{id}/{instanceId}/ip",
                    produces = {"text/plain"},
                    method = RequestMethod.POST)
    ResponseEntity<String> pusUndeployedIdInstanceIdIpPost(@PathVariable("id") String id,
                                                    @PathVariable("instanceId") String instanceId,
                                                    @RequestParam(value = "ip", required = true)  String ip,
                                                    @RequestParam(value = "validateIp", required = true)  Boolean validateIp,
                                                    HttpServletRequest request,
                                                    HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * POST a leader change for an undeployed unit. partitionId is a required integer. Parameters
     * are bound by name, so listing partitionId before instanceId does not affect binding.
     */
    @RequestMapping(value = "/pus/undeployed/{id}/{instanceId}/leader",
                    produces = {"text/plain"},
                    method = RequestMethod.POST)
    ResponseEntity<String> pusUndeployedIdInstanceIdLeaderPost(@PathVariable("id") String id,
                                                               @RequestParam(value = "partitionId", required = true)  Integer partitionId,
                                                               @PathVariable("instanceId") String instanceId,
                                                               HttpServletRequest request,
                                                               HttpServletResponse response) {
        throw new UnsupportedOperationException("Not Implemented!");
    }


}
