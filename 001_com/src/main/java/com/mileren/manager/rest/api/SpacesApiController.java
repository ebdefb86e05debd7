/*
 * Implements the space endpoints whose routes, verbs and parameters are declared on SpacesApi,
 * served under the /v2 prefix set on this class. Each override hands its path and query values to
 * SpaceApiDelegator and wraps the result in a response. Plain reads return 200 OK, while the
 * demote and create calls also pass request info built from the servlet request. Both query calls
 * add the caller's user and credentials taken from AbstractServlet. Optional query values are
 * wrapped in scala Option before they reach the delegator, while the create call replaces missing
 * values with defaults.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.SpaceApiDelegator;
import com.mileren.manager.rest.model.Space;
import com.mileren.manager.rest.model.SpaceInstance;
import com.mileren.manager.rest.model.SpaceInstanceOperationsStatistics;
import com.mileren.manager.rest.model.SpaceInstanceReplicationStatistics;
import com.mileren.manager.rest.model.SpaceInstanceTypesStatistics;
import com.mileren.manager.rest.model.SpaceOperationsStatistics;
import com.mileren.manager.rest.model.SpaceQueryResult;
import com.mileren.manager.rest.model.SpaceTypesStatistics;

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

import scala.Option;

/**
* REST api v2
*
*/
@Controller
@RequestMapping("/v2")
public class SpacesApiController extends SpacesApi
{

    /**
     * Injected by the container; every endpoint in this class forwards to this one delegator.
     */
    @Resource
    private SpaceApiDelegator spaceApiDelegator;

    @Override
    ResponseEntity<List<Space>> spacesGet(HttpServletRequest request, HttpServletResponse response) {
        // ResponseEntity.ok wraps whatever the delegator returns in a 200 response; a null result
        // gives 200 with an empty body.
        return ResponseEntity.ok(spaceApiDelegator.spacesGet());
    }

    @Override
    ResponseEntity<Space> spacesIdGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(spaceApiDelegator.spacesIdGet(id));
    }

    @Override
    ResponseEntity<List<SpaceInstance>> spacesIdInstancesGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(spaceApiDelegator.spacesIdInstancesGet(id));
    }

    @Override
    ResponseEntity<String> spacesIdInstancesInstanceIdDemotePost(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, @RequestParam(value = "maxSuspendTime", required = false, defaultValue = "15s") String maxSuspendTime, HttpServletRequest request, HttpServletResponse response) {
        // The delegator gets the raw maxSuspendTime text, "15s" when the parameter is absent, plus
        // request info from createRequestInfo; its string reply is wrapped by the inherited
        // responseEntityAccepted helper.
        return responseEntityAccepted(spaceApiDelegator.spacesIdInstancesInstanceIdDemotePost(id, instanceId, maxSuspendTime, createRequestInfo(request)));
    }

    @Override
    ResponseEntity<SpaceInstance> spacesIdInstancesInstanceIdGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(spaceApiDelegator.spacesIdInstancesInstanceIdGet(id, instanceId));
    }

    @Override
    ResponseEntity<SpaceQueryResult> spacesIdInstancesInstanceIdQueryGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, @RequestParam("typeName") String typeName, @RequestParam(value = "filter", required = false) String filter, @RequestParam(value = "columns", required = false) List<String> columns, @RequestParam(value = "maxResults", required = false) Integer maxResults, HttpServletRequest request, HttpServletResponse response) {
        // User and credentials come from the inherited AbstractServlet helpers and travel with the
        // query to the delegator.
        String user = getUser();
        String credentials = getCredentials();
        // Option.apply turns null into None and a value into Some, so a request without filter and
        // with maxResults=50 passes None and Some(50); columns is passed as bound and is null when
        // absent.
        return ResponseEntity.ok(spaceApiDelegator.spacesIdInstancesInstanceIdQueryGet(id, instanceId, typeName, Option.apply(filter), columns, Option.apply(maxResults), user, credentials));
    }

    @Override
    ResponseEntity<SpaceInstanceOperationsStatistics> spacesIdInstancesInstanceIdStatisticsOperationsGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response) {
        // Per-instance statistics need both the space id and the instanceId; the space-wide
        // variants below take only the id.
        return ResponseEntity.ok(spaceApiDelegator.spacesIdInstancesInstanceIdStatisticsOperationsGet(id, instanceId));
    }

    @Override
    ResponseEntity<SpaceInstanceReplicationStatistics> spacesIdInstancesInstanceIdStatisticsReplicationGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(spaceApiDelegator.spacesIdInstancesInstanceIdStatisticsReplicationGet(id, instanceId));
    }

    @Override
    ResponseEntity<SpaceInstanceTypesStatistics> spacesIdInstancesInstanceIdStatisticsTypesGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(spaceApiDelegator.spacesIdInstancesInstanceIdStatisticsTypesGet(id, instanceId));
    }

    @Override
    ResponseEntity<SpaceQueryResult> spacesIdQueryGet(@PathVariable("id") String id, @RequestParam("typeName") String typeName, @RequestParam(value = "filter", required = false) String filter, @RequestParam(value = "columns", required = false) List<String> columns, @RequestParam(value = "maxResults", required = false) Integer maxResults, HttpServletRequest request, HttpServletResponse response) {
        String user = getUser();
        String credentials = getCredentials();
        // Same conversion as the instance query: filter and maxResults become Option values and
        // columns is passed as bound, with no instance id in the call.
        return ResponseEntity.ok(spaceApiDelegator.spacesIdQueryGet(id, typeName, Option.apply(filter), columns, Option.apply(maxResults), user, credentials));
    }

    @Override
    ResponseEntity<SpaceOperationsStatistics> spacesIdStatisticsOperationsGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(spaceApiDelegator.spacesIdStatisticsOperationsGet(id));
    }

    @Override
    ResponseEntity<SpaceTypesStatistics> spacesIdStatisticsTypesGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(spaceApiDelegator.spacesIdStatisticsTypesGet(id));
    }

    @Override
    ResponseEntity<String> spacesPost(@RequestParam("name") String name, @RequestParam(value = "partitions", required = false) Integer partitions, @RequestParam(value = "backups", required = false) Boolean backups, @RequestParam(value = "requiresIsolation", required = false) Boolean requiresIsolation, @RequestParam(value = "contextProperties", required = false) String contextProperties, HttpServletRequest request, HttpServletResponse response) {
        // The delegator takes plain values here, so missing parameters get defaults first: POST
        // /v2/spaces?name=s1&backups=true reaches it as ("s1", 0, true, false).
        Integer partitionsGetOrElse = partitions == null ? 0 : partitions;
        Boolean backupsGetOrElse = backups == null ? false : backups;
        Boolean requiresIsolationGetOrElse = requiresIsolation == null ? false : requiresIsolation;

        // Only contextProperties stays optional, wrapped with Option.apply so an absent value
        // arrives as None.
        String s = spaceApiDelegator.spacePost(name, partitionsGetOrElse, backupsGetOrElse, requiresIsolationGetOrElse, Option.apply(contextProperties), createRequestInfo(request));
        // Answers 202 Accepted with the delegator's string as the plain-text body.
        return new ResponseEntity<String>(s, HttpStatus.ACCEPTED);
    }

}
