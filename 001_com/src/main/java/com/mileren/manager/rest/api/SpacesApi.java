package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.Space;
import com.mileren.manager.rest.model.SpaceInstance;
import com.mileren.manager.rest.model.SpaceInstanceOperationsStatistics;
import com.mileren.manager.rest.model.SpaceInstanceReplicationStatistics;
import com.mileren.manager.rest.model.SpaceInstanceTypesStatistics;
import com.mileren.manager.rest.model.SpaceOperationsStatistics;
import com.mileren.manager.rest.model.SpaceQueryResult;
import com.mileren.manager.rest.model.SpaceTypesStatistics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
* Manages spaces
*
*/
public class SpacesApi extends AbstractServlet
{
    /**
    * Retrieves all spaces.
    *
    *
    * @return ResponseEntity<List>
    */
    @RequestMapping(value = "/spaces",
        method = RequestMethod.GET)
    ResponseEntity<List<Space>> spacesGet(HttpServletRequest request, HttpServletResponse response)
    {
        // This class only declares the routes and their parameters; a subclass annotated as a
        // controller must override each method, since calling the base version always throws.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves the specified space
    *
    *
    * @param id  (required)
    * @return ResponseEntity<Space>
    */
    @RequestMapping(value = "/spaces/{id}",
        method = RequestMethod.GET)
    ResponseEntity<Space> spacesIdGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
    {
        // The id is taken from the path as a plain string and passed on unchanged.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves space instances.
    *
    *
    * @param id  (required)
    * @return ResponseEntity<List>
    */
    @RequestMapping(value = "/spaces/{id}/instances",
        method = RequestMethod.GET)
    ResponseEntity<List<SpaceInstance>> spacesIdInstancesGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
    {
        // Lists every instance of the space given by id.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Demotes the specified space instance, causing single partition failover.
    *
    *
    * @param id  (required)
    * @param instanceId  (required)
    * @return ResponseEntity<String>
    */
    @RequestMapping(value = "/spaces/{id}/instances/{instanceId}/demote",
        produces = "text/plain",
        method = RequestMethod.POST)
    ResponseEntity<String> spacesIdInstancesInstanceIdDemotePost(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, @RequestParam(value = "maxSuspendTime", required = false, defaultValue = "15s") String maxSuspendTime, HttpServletRequest request, HttpServletResponse response)
    {
        // If the caller omits maxSuspendTime, Spring supplies the text "15s", so an overriding
        // method never sees null here.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrives the specified space instance
    *
    *
    * @param id  (required)
    * @param instanceId  (required)
    * @return ResponseEntity<SpaceInstance>
    */
    @RequestMapping(value = "/spaces/{id}/instances/{instanceId}",
        method = RequestMethod.GET)
    ResponseEntity<SpaceInstance> spacesIdInstancesInstanceIdGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response)
    {
        // Both the space id and the instance id come from the path and must be present for the
        // route to match.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Queries the specified space instance.
    *
    *
    * @param id  (required)
    * @param instanceId  (required)
    * @param typeName  (required)
    * @param filter  (optional)
    * @param columns  (optional)
    * @param maxResults  (optional)
    * @return ResponseEntity<SpaceQueryResult>
    */
    @RequestMapping(value = "/spaces/{id}/instances/{instanceId}/query",
        method = RequestMethod.GET)
    ResponseEntity<SpaceQueryResult> spacesIdInstancesInstanceIdQueryGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, @RequestParam(value = "typeName", required = true) String typeName, @RequestParam(value = "filter", required = false) String filter, @RequestParam(value = "columns", required = false) List<String> columns, @RequestParam(value = "maxResults", required = false) Integer maxResults, HttpServletRequest request, HttpServletResponse response)
    {
        // Only typeName is required; filter, columns and maxResults arrive as null when absent,
        // and columns may come as repeated or comma-separated values.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves counters of all operations that were performed on the specified space instance. Operations are aggregated for all instance types.
    *
    *
    * @param id  (required)
    * @param instanceId  (required)
    * @return ResponseEntity<SpaceInstanceOperationsStatistics>
    */
    @RequestMapping(value = "/spaces/{id}/instances/{instanceId}/statistics/operations",
        method = RequestMethod.GET)
    ResponseEntity<SpaceInstanceOperationsStatistics> spacesIdInstancesInstanceIdStatisticsOperationsGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response)
    {
        // Counters cover one instance only, summed across all of its types.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves replication statistics for the specified space  instance.
    *
    *
    * @param id  (required)
    * @param instanceId  (required)
    * @return ResponseEntity<SpaceInstanceReplicationStatistics>
    */
    @RequestMapping(value = "/spaces/{id}/instances/{instanceId}/statistics/replication",
        method = RequestMethod.GET)
    ResponseEntity<SpaceInstanceReplicationStatistics> spacesIdInstancesInstanceIdStatisticsReplicationGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response)
    {
        // Replication figures are per instance, not per space.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves instance statistics by space type.
    *
    *
    * @param id  (required)
    * @param instanceId  (required)
    * @return ResponseEntity<SpaceInstanceTypesStatistics>
    */
    @RequestMapping(value = "/spaces/{id}/instances/{instanceId}/statistics/types",
        method = RequestMethod.GET)
    ResponseEntity<SpaceInstanceTypesStatistics> spacesIdInstancesInstanceIdStatisticsTypesGet(@PathVariable("id") String id, @PathVariable("instanceId") String instanceId, HttpServletRequest request, HttpServletResponse response)
    {
        // Figures are grouped by type name for a single instance.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Queries the specified space.
    *
    *
    * @param id  (required)
    * @param typeName  (required)
    * @param filter  (optional)
    * @param columns  (optional)
    * @param maxResults  (optional)
    * @return ResponseEntity<SpaceQueryResult>
    */
    @RequestMapping(value = "/spaces/{id}/query",
        method = RequestMethod.GET)
    ResponseEntity<SpaceQueryResult> spacesIdQueryGet(@PathVariable("id") String id, @RequestParam(value = "typeName", required = true) String typeName, @RequestParam(value = "filter", required = false) String filter, @RequestParam(value = "columns", required = false) List<String> columns, @RequestParam(value = "maxResults", required = false) Integer maxResults, HttpServletRequest request, HttpServletResponse response)
    {
        // Same optional parameters as the instance query, but the query runs against the whole
        // space.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves counters of all operations that were performed on the specified space. Operations are aggregated for all instances and all types.
    *
    *
    * @param id  (required)
    * @return ResponseEntity<SpaceOperationsStatistics>
    */
    @RequestMapping(value = "/spaces/{id}/statistics/operations",
        method = RequestMethod.GET)
    ResponseEntity<SpaceOperationsStatistics> spacesIdStatisticsOperationsGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
    {
        // Counters are summed over all instances and all types of the space.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves statistics for the specified space by type.
    *
    *
    * @param id  (required)
    * @return ResponseEntity<SpaceTypesStatistics>
    */
    @RequestMapping(value = "/spaces/{id}/statistics/types",
        method = RequestMethod.GET)
    ResponseEntity<SpaceTypesStatistics> spacesIdStatisticsTypesGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
    {
        // Figures are grouped by type across the whole space.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Creates space
    *
    *
    * @param name  (required)
    * @param partitions  (optional)
    * @param backups  (optional)
    * @param requiresIsolation  (optional)
    * @param contextProperties  (optional)
    * @return ResponseEntity<String>
    */
    @RequestMapping(value = "/spaces",
        produces = "text/plain",
        method = RequestMethod.POST)
    ResponseEntity<String> spacesPost(@RequestParam(value = "name", required = true) String name, @RequestParam(value = "partitions", required = false) Integer partitions, @RequestParam(value = "backups", required = false) Boolean backups, @RequestParam(value = "requiresIsolation", required = false) Boolean requiresIsolation, @RequestParam(value = "contextProperties", required = false) String contextProperties, HttpServletRequest request, HttpServletResponse response)
    {
        // Only name is required; partitions, backups and requiresIsolation arrive as null when
        // omitted, so the override must supply defaults.
        throw new UnsupportedOperationException("Not Implemented!");
    }
}
