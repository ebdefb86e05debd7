/*
 * Serves the processing-unit REST endpoints under the /v2 prefix. It overrides each PusApi method
 * and forwards the arguments to the injected PuApiDelegator, whose return value becomes the
 * response body. The controller itself only chooses the HTTP status: 202 Accepted for most POST
 * and DELETE calls, 201 Created for a resource upload, and 200 OK for reads, log-level changes,
 * resource deletion and undeployed-unit calls. Every call except the GET ones, the two log-level
 * posts and the resource delete also passes createRequestInfo(request) to the delegator. A few
 * overrides redeclare their mapping to widen the id pattern or set reply headers; the rest keep
 * the mapping declared in PusApi.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.PuApiDelegator;
import com.mileren.manager.rest.model.LogLevelDataForPu;
import com.mileren.manager.rest.model.ProcessingUnit;
import com.mileren.manager.rest.model.ProcessingUnitInstance;
import com.mileren.manager.rest.model.ProcessingUnitRequest;
import com.mileren.manager.rest.model.UndeployedPuMetaData;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

import scala.Option;

/**
 * The class-level prefix is joined to every inherited or redeclared path; for example, GET /v2/pus
 * reaches pusGet.
 */
@Controller
@RequestMapping("/v2")
public class PusApiController extends PusApi {

    /**
     * The single collaborator; every override delegates its work to this bean and only wraps the
     * result.
     */
    @Resource
    private PuApiDelegator puApiDelegator;


    /**
     * There is no mapping here, so routing comes from the PusApi declaration. The delegator's list
     * is returned with 200.
     */
    @Override
    ResponseEntity<List<ProcessingUnit>> pusGet(HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(puApiDelegator.pusGet());
    }

    /**
     * The id pattern .+ lets an id containing dots, such as "a.b", reach the method whole. With
     * plain {id}, Spring's suffix matching could treat ".b" as a file extension and pass only "a".
     * This declaration takes precedence over the one in PusApi.
     */
    @Override
    @RequestMapping(value = "/pus/{id:.+}",
            produces = {"text/plain"},
            method = RequestMethod.DELETE)
    ResponseEntity<String> pusIdDelete(@PathVariable("id") String id,
                                       @RequestParam(value = "keepFile", required = false) Boolean keepFile,
                                       @RequestParam(value = "drainMode", required = false) String drainMode,
                                       @RequestParam(value = "drainTimeout", required = false) String drainTimeout,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
        // An absent keepFile is null and becomes true, while keepFile=false stays false.
        // Option.apply turns a null drainMode or drainTimeout into None and a present value into
        // Some. The reply is 202.
        return new ResponseEntity<>(puApiDelegator.pusIdDelete(id, keepFile == null || keepFile, Option.apply(drainMode), Option.apply(drainTimeout), createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<ProcessingUnit> pusIdGet(@PathVariable("id") String id,
                                            HttpServletRequest request,
                                            HttpServletResponse response) {
        // Returns the unit the delegator finds, with 200.
        return ResponseEntity.ok(puApiDelegator.pusIdGet(id));
    }

    @Override
    ResponseEntity<List<ProcessingUnitInstance>> pusIdInstancesGet(@PathVariable("id") String id,
                                                                   HttpServletRequest request,
                                                                   HttpServletResponse response) {
        // Returns the delegator's instance list with 200.
        return ResponseEntity.ok(puApiDelegator.pusIdInstancesGet(id));
    }

    /**
     * Only the trailing instanceId needs the .+ pattern, because suffix matching applies to the
     * end of the path.
     */
    @Override
    @RequestMapping(value = "/pus/{id}/instances/{instanceId:.+}",
            produces = {"text/plain"},
            method = RequestMethod.DELETE)
    ResponseEntity<String> pusIdInstancesInstanceIdDelete(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                          HttpServletRequest request,
                                                          HttpServletResponse response) {
        // Removal is passed to the delegator together with the request info, and the reply is 202.
        return new ResponseEntity<>(puApiDelegator.pusIdInstancesInstanceIdDelete(id, instanceId, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<ProcessingUnitInstance> pusIdInstancesInstanceIdGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                                       HttpServletRequest request,
                                                                       HttpServletResponse response) {
        // Returns the delegator's instance with 200.
        return ResponseEntity.ok(puApiDelegator.pusIdInstancesInstanceIdGet(id, instanceId));
    }

    @Override
    ResponseEntity<String> pusIdInstancesInstanceIdRelocatePost(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                                @RequestParam(value = "containerId", required = false) String containerId,
                                                                HttpServletRequest request,
                                                                HttpServletResponse response) {
        // containerId is forwarded as is, possibly null, rather than being wrapped in an Option
        // like the drain parameters.
        return new ResponseEntity<>(puApiDelegator.pusIdInstancesInstanceIdRelocatePost(id, instanceId, containerId, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<String> pusIdInstancesPost(@PathVariable("id") String id,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        // Forwards the unit id and the request info, and replies 202 with the delegator's text.
        return new ResponseEntity<>(puApiDelegator.pusIdInstancesPost(id, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<String> pusIdQuiescePost(@PathVariable("id") String id,
                                            @RequestParam(value = "description", required = false) String description,
                                            HttpServletRequest request,
                                            HttpServletResponse response) {
        // description may be null when omitted and is passed through unchanged.
        return new ResponseEntity<>(puApiDelegator.pusIdQuiescePost(id, description, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<String> pusIdUnquiescePost(@PathVariable("id") String id,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        // Forwards the unit id and the request info, and replies 202.
        return new ResponseEntity<>(puApiDelegator.pusIdUnquiescePost(id, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<String> pusPost(@RequestBody ProcessingUnitRequest pu,
                                   HttpServletRequest request,
                                   HttpServletResponse response) {
        // The converted ProcessingUnitRequest goes to the delegator with the request info, and the
        // reply is 202.
        return new ResponseEntity<>(puApiDelegator.pusPost(pu, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<List<String>> pusResourcesGet(HttpServletRequest request, HttpServletResponse response) {
        // Returns the delegator's list of resource strings with 200.
        return ResponseEntity.ok(puApiDelegator.pusResourcesGet());
    }

    /**
     * This mapping drops the produces value and widens the id to allow dots. The plain-text
     * content type is then set on the reply headers below.
     */
    @Override
    @RequestMapping(value = "/pus/resources/{id:.+}",
            method = RequestMethod.DELETE)
    ResponseEntity<String> pusResourcesIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.TEXT_PLAIN);
        // Replies 200 rather than 202, and no request info is passed for this deletion.
        return new ResponseEntity<>(puApiDelegator.pusResourcesIdDelete(id), responseHeaders, HttpStatus.OK);
    }

    @Override
    ResponseEntity<String> pusResourcesPut(@RequestPart("file") MultipartFile file,
                                           HttpServletRequest request,
                                           HttpServletResponse response) {
        // Replies 201 Created with the delegator's text for the uploaded file.
        return new ResponseEntity<>(puApiDelegator.pusResourcesPut(file, createRequestInfo(request)), HttpStatus.CREATED);
    }

    /**
     * The path variable is still bound by the name "id" even though the parameter is called
     * puName.
     */
    @Override
    ResponseEntity<String> pusIdScaleVPost(@PathVariable("id") String puName,
                                           @RequestParam(value = "partitionIds", required = false) List<String> partitionIds,
                                           @RequestParam(value = "memory", required = false) String memory,
                                           @RequestParam(value = "cpu", required = false) String cpu,
                                           @RequestParam(value = "timeout", required = false) String timeout,
                                           HttpServletRequest request,
                                           HttpServletResponse response) {
        // partitionIds, memory, cpu and timeout may each be null and are forwarded unchanged. The
        // reply is 202.
        return new ResponseEntity<>(puApiDelegator.processingUnitVerticalScale(puName, partitionIds, memory, cpu, timeout, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<String> pusIdScaleHPost(@PathVariable("id") String id,
                                           @RequestParam(value = "target", required = true) Integer target,
                                           @RequestParam(value = "memory", required = false) String memory,
                                           @RequestParam(value = "cpu", required = false) String cpu,
                                           HttpServletRequest request,
                                           HttpServletResponse response) {
        // target is never null here because Spring enforces it as required, while memory and cpu
        // may be null.
        return new ResponseEntity<>(puApiDelegator.pusIdScaleHPost(id, target, memory, cpu, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<String> pusIdInstancesInstanceIdLogLevelPost(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId,
                                                                @RequestBody LogLevelDataForPu data,
                                                                HttpServletRequest request,
                                                                HttpServletResponse response) {
        // The log name and level are read from the body and forwarded without request info. The
        // reply is 200, not 202.
        return ResponseEntity.ok(puApiDelegator.setLogLevelByPuInstance(id, instanceId, data.getLog(), data.getLevel()));
    }

    @Override
    ResponseEntity<String> pusIdLogLevelPost(@PathVariable("id") String id,
                                             @RequestBody LogLevelDataForPu data,
                                             HttpServletRequest request,
                                             HttpServletResponse response) {
        // Same as the instance variant but without an instance id, again replying 200.
        return ResponseEntity.ok(puApiDelegator.setLogLevel(id, data.getLog(), data.getLevel()));
    }

    @Override
    ResponseEntity<List<UndeployedPuMetaData>> pusUndeployedGet(HttpServletRequest request,
                                                                HttpServletResponse response) {
        // Returns the delegator's undeployed metadata list with 200.
        return ResponseEntity.ok(puApiDelegator.pusUndeployedGet());
    }

    @Override
    ResponseEntity<String> pusUndeployedIdDelete(@PathVariable("id") String id,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response) {
        // Forwards to pusIdUndeployedDelete with the request info and replies 200.
        return ResponseEntity.ok(puApiDelegator.pusIdUndeployedDelete(id, createRequestInfo(request)));
    }

    /**
     * This repeats the same path, media type and method as PusApi, so routing is the same as the
     * inherited mapping.
     */
    @Override
    @RequestMapping(value = "/pus/undeployed/{id}/{instanceId}/ip",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusUndeployedIdInstanceIdIpPost(@PathVariable("id") String id,
                                                           @PathVariable("instanceId") String instanceId,
                                                           @RequestParam(value = "ip", required = true)  String ip,
                                                           @RequestParam(value = "validateIp", required = true)  Boolean validateIp,
                                                           HttpServletRequest request,
                                                           HttpServletResponse response) {

        // validateIp is non-null here because it is required. The reply is 200 with the
        // delegator's text.
        return ResponseEntity.ok(puApiDelegator.pusUndeployedReplaceIp(id, instanceId, ip, validateIp, createRequestInfo(request)));
    }

    @Override
    @RequestMapping(value = "/pus/undeployed/{id}/{instanceId}/leader",
            produces = {"text/plain"},
            method = RequestMethod.POST)
    ResponseEntity<String> pusUndeployedIdInstanceIdLeaderPost(@PathVariable("id") String id,
                                                               @RequestParam(value = "partitionId", required = true)  Integer partitionId,
                                                               @PathVariable("instanceId") String instanceId,
                                                               HttpServletRequest request,
                                                               HttpServletResponse response) {
        // The delegator receives id, partitionId and instanceId in the order of the method
        // parameters, not the order of the path segments.
        return ResponseEntity.ok(puApiDelegator.pusUndeployedReplaceLeader(id, partitionId, instanceId, createRequestInfo(request)));
    }

}
