/*
 * Declares the internal REST routes, each binding its path variables, query parameters and request
 * bodies through Spring annotations and answering with a ResponseEntity of a model type. Every
 * handler body here throws UnsupportedOperationException, so a route produces data only when a
 * subclass in this package overrides the method, as InfoApiController does with infoGet and its
 * inherited mapping. The class carries neither @Controller nor a class-level path, so such a
 * subclass supplies both the registration and any prefix such as /v2. Spring resolves the
 * parameter bindings before any override runs.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.DashboardInfo;
import com.mileren.manager.rest.model.DbConnectivityData;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.GenerateStatefulPuRequest;
import com.mileren.manager.rest.model.GridServiceLog;
import com.mileren.manager.rest.model.HealthStatus;
import com.mileren.manager.rest.model.ObjectTypeIndexHitsProperties;
import com.mileren.manager.rest.model.ObjectTypesProperties;
import com.mileren.manager.rest.model.ProcessingUnitHostUtilization;
import com.mileren.manager.rest.model.ProcessingUnitInstance;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.ProcessingUnitRequest;
import com.mileren.manager.rest.model.ProxyStatistics;
import com.mileren.manager.rest.model.ResourceLimits;
import com.mileren.manager.rest.model.ResourcesLimits;
import com.mileren.manager.rest.model.SpaceInstance;
import com.mileren.manager.rest.model.SpaceInstanceUtilization;
import com.mileren.manager.rest.model.SpaceQueryResultUI;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.model.Topology;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Handler methods are package-private, so only classes in com.mileren.manager.rest.api can
 * override them. An override may drop or narrow checked exceptions, but it may not add any beyond
 * what the declaration lists.
 */
public class InternalApi extends AbstractServlet  {

    /**
     * No body or query parameter is bound, so an override has to read any submitted configuration
     * from httpServletRequest itself.
     */
    @RequestMapping(value = "/internal/config/data-connectivity", method = RequestMethod.POST)
    ResponseEntity<Object> internalConfigDataConnectivityPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * The {id} path segment is bound to id as a raw string, with no format check at binding time.
     */
    @RequestMapping(value = "/internal/containers/{id}/log", method = RequestMethod.GET)
    ResponseEntity<GridServiceLog> internalContainersIdLogGet(@PathVariable("id") String id, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/dashboard", method = RequestMethod.GET)
    ResponseEntity<DashboardInfo> internalDashboardGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * Only driverClassName and dbUrl are required, and a request missing either is rejected by
     * Spring with 400 before the method runs. Each of the seven optional parameters, such as
     * mavenVersion or password, arrives as null when absent, so an override must handle any
     * combination of nulls among them.
     */
    @RequestMapping(value = "/internal/db/metadata", method = RequestMethod.GET)
    ResponseEntity<DbConnectivityData> internalDbMetadataGet(@RequestParam(value = "driverClassName", required = true) String driverClassName,@RequestParam(value = "dbUrl", required = true) String dbUrl,@RequestParam(value = "driverJarFilePath", required = false) String driverJarFilePath,@RequestParam(value = "resourceName", required = false) String resourceName,@RequestParam(value = "mavenGroupId", required = false) String mavenGroupId,@RequestParam(value = "mavenArtifactId", required = false) String mavenArtifactId,@RequestParam(value = "mavenVersion", required = false) String mavenVersion,@RequestParam(value = "user", required = false) String user,@RequestParam(value = "password", required = false) String password, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * All three parameters are optional, so a bare GET reaches the method with containerId,
     * allMachines and serviceName all null. Because allMachines is a boxed Boolean, null must be
     * checked before unboxing, or unboxing throws NullPointerException.
     */
    @RequestMapping(value = "/internal/downloadServicesDump", method = RequestMethod.GET)
    ResponseEntity<String> internalDownloadServicesDumpGet(@RequestParam(value = "container_id", required = false) String containerId,@RequestParam(value = "all_machines", required = false) Boolean allMachines,@RequestParam(value = "service_name", required = false) String serviceName, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * /internal/generateJavaCode?spaceName=s reaches the method with typeName null, whereas
     * omitting spaceName yields 400.
     */
    @RequestMapping(value = "/internal/generateJavaCode", method = RequestMethod.GET)
    ResponseEntity<String> internalGenerateJavaCodeGet(@RequestParam(value = "spaceName", required = true) String spaceName,@RequestParam(value = "typeName", required = false) String typeName, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/healthstatus", method = RequestMethod.GET)
    ResponseEntity<HealthStatus> internalHealthstatusGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/heapReport/{id}/getReport", method = RequestMethod.GET)
    ResponseEntity<Object> internalHeapReportIdGetReportGet(@PathVariable("id") String id, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * This route adds a second path variable to the heap-report path, so
     * /internal/heapReport/a/partition/3 binds id "a" and partitionId "3", both as strings.
     */
    @RequestMapping(value = "/internal/heapReport/{id}/partition/{partitionId}", method = RequestMethod.GET)
    ResponseEntity<Object> internalHeapReportIdPartitionPartitionIdGet(@PathVariable("id") String id, @PathVariable("partitionId") String partitionId, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * The {id} variable sits directly under /internal, so this pattern also matches a path such as
     * /internal/pus/routing, with id "pus". Leaving out generation, or sending a non-numeric value
     * like generation=x, fails binding before the method is entered.
     */
    @RequestMapping(value = "/internal/{id}/routing", method = RequestMethod.GET)
    ResponseEntity<Topology> internalIdRoutingGet(@PathVariable("id") String id,@RequestParam(value = "generation", required = true) Integer generation, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * produces text/plain restricts the route to requests whose Accept header admits text/plain,
     * and other requests are refused with 406 during mapping. The predeploy, generate and
     * generateAndDeploy routes carry the same restriction.
     */
    @RequestMapping(value = "/internal/kubernetes/pus/{id}/postdeploy", produces = { "text/plain" }, method = RequestMethod.POST)
    ResponseEntity<String> internalKubernetesPusIdPostdeployPost(@PathVariable("id") String id, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/kubernetes/pus/predeploy", produces = { "text/plain" }, method = RequestMethod.POST)
    ResponseEntity<String> internalKubernetesPusPredeployPost(@RequestBody ProcessingUnitRequest pu, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * partitionIds binds to a List<String> from repeated parameters
     * (partitionIds=0&partitionIds=1) or from one comma-separated value (partitionIds=0,1), and it
     * is null when absent. This is the only handler that declares IOException, so only its
     * override may let an IOException propagate without wrapping it.
     */
    @RequestMapping(value = "/internal/kubernetes/resourcesLimit/{id}", method = RequestMethod.GET)
    ResponseEntity<ResourceLimits> internalKubernetesResourcesLimitIdGet(@PathVariable("id") String id,@RequestParam(value = "partitionIds", required = false) List<String> partitionIds, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/proxystatistics", method = RequestMethod.GET)
    ResponseEntity<ProxyStatistics> internalProxystatisticsGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * Unlike the generate route below, this route binds the body to a structured
     * GenerateStatefulPuRequest.
     */
    @RequestMapping(value = "/internal/pus/generateAndDeploy", produces = { "text/plain" }, method = RequestMethod.POST)
    ResponseEntity<String> internalPusGenerateAndDeployPost(@RequestBody GenerateStatefulPuRequest details, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * The body is bound as a raw String with no conversion, so an override receives the request
     * text unparsed and must parse or validate it itself.
     */
    @RequestMapping(value = "/internal/pus/generate", produces = { "text/plain" }, method = RequestMethod.POST)
    ResponseEntity<String> internalPusGeneratePost(@RequestBody String details, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * This route and the next one differ only in the last path segment, which selects host-level
     * or instance-level utilization for the same {id}.
     */
    @RequestMapping(value = "/internal/pus/{id}/hostUtilization", method = RequestMethod.GET)
    ResponseEntity<List<ProcessingUnitHostUtilization>> internalPusIdHostUtilizationGet(@PathVariable("id") String id, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/pus/{id}/instancesUtilization", method = RequestMethod.GET)
    ResponseEntity<List<ProcessingUnitInstanceUtilization>> internalPusIdInstancesUtilizationGet(@PathVariable("id") String id, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * These literal routes under /internal/pus differ in segment count or final segment from every
     * {id} pattern, so a request such as /internal/pus/names never binds names as an id.
     */
    @RequestMapping(value = "/internal/pus/instances", method = RequestMethod.GET)
    ResponseEntity<List<ProcessingUnitInstance>> internalPusInstancesGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/pus/names", method = RequestMethod.GET)
    ResponseEntity<List<String>> internalPusNamesGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * The path variable here is named serviceName rather than id. The optional partitionId is a
     * single String, unlike the list taken by the Kubernetes resource-limit route.
     */
    @RequestMapping(value = "/internal/pus/{serviceName}/resourcesLimit", method = RequestMethod.GET)
    ResponseEntity<ResourcesLimits> internalPusServiceNameResourcesLimitGet(@PathVariable("serviceName") String serviceName,@RequestParam(value = "partitionId", required = false) String partitionId, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/pus/stateful/names", method = RequestMethod.GET)
    ResponseEntity<List<String>> internalPusStatefulNamesGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/services", method = RequestMethod.GET)
    ResponseEntity<List<ExtendedProcessingUnit>> internalServicesGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * expression is required, while withExplainPlan and ramOnly are boxed Booleans that arrive as
     * null when omitted, so an override sees three states for each flag: true, false or null.
     */
    @RequestMapping(value = "/internal/spaces/{id}/expressionquery", method = RequestMethod.GET)
    ResponseEntity<SpaceQueryResultUI> internalSpacesIdExpressionqueryGet(@PathVariable("id") String id,@RequestParam(value = "expression", required = true) String expression,@RequestParam(value = "withExplainPlan", required = false) Boolean withExplainPlan,@RequestParam(value = "ramOnly", required = false) Boolean ramOnly, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/spaces/{id}/instancesUtilization", method = RequestMethod.GET)
    ResponseEntity<List<SpaceInstanceUtilization>> internalSpacesIdInstancesUtilizationGet(@PathVariable("id") String id, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * dataTypeName comes from the last path segment here. The index-hits route below takes it as a
     * required query parameter instead, so /internal/spaces/s/statistics/indexHits without
     * dataTypeName fails with 400.
     */
    @RequestMapping(value = "/internal/spaces/{id}/statistics/dataTypeProperties/{dataTypeName}", method = RequestMethod.GET)
    ResponseEntity<ObjectTypesProperties> internalSpacesIdStatisticsDataTypePropertiesDataTypeNameGet(@PathVariable("id") String id, @PathVariable("dataTypeName") String dataTypeName, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/spaces/{id}/statistics/indexHits", method = RequestMethod.GET)
    ResponseEntity<ObjectTypeIndexHitsProperties> internalSpacesIdStatisticsIndexHitsGet(@PathVariable("id") String id,@RequestParam(value = "dataTypeName", required = true) String dataTypeName, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
     * Returns a single SpaceUtilization for one {id}, while the final route returns a List of the
     * same type and takes no id.
     */
    @RequestMapping(value = "/internal/spaces/{id}/utilization", method = RequestMethod.GET)
    ResponseEntity<SpaceUtilization> internalSpacesIdUtilizationGet(@PathVariable("id") String id, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @RequestMapping(value = "/internal/spaces/instances", method = RequestMethod.GET)
    ResponseEntity<List<SpaceInstance>> internalSpacesInstancesGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }
    /**
     * This literal path has one segment fewer than /internal/spaces/{id}/utilization, so the two
     * patterns never match the same request.
     */
    @RequestMapping(value = "/internal/spaces/utilization", method = RequestMethod.GET)
    ResponseEntity<List<SpaceUtilization>> internalSpacesUtilizationGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

}
