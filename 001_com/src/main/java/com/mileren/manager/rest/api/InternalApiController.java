package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.model.DbConnectivityData;
import com.mileren.manager.rest.model.GenerateStatefulPuRequest;
import com.mileren.manager.rest.model.GridServiceLog;
import com.mileren.manager.rest.model.ObjectTypeIndexHitsProperties;
import com.mileren.manager.rest.model.ProcessingUnitRequest;
import com.mileren.manager.rest.model.ProxyStatistics;
import com.mileren.manager.rest.model.ResourceLimit;
import com.mileren.manager.rest.model.ResourceLimits;
import com.mileren.manager.rest.model.ResourcesLimits;
import com.mileren.manager.rest.model.SpaceQueryResultUI;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.model.Topology;
import com.mileren.manager.rest.util.HsqlDelegator;
import com.mileren.start.SystemLocations;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1StatefulSet;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralrario.core.GigaSpace;
import org.ralrario.core.space.support.SpaceDocumentWrapperJavaClassGenerator;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/v2")
public class InternalApiController extends InternalApi {
	@Resource
	private HsqlDelegator hsqlDelegator;

	@Resource
	private InternalApiDelegator internalApiDelegator;

	/**
	 * POST /internal/config/data_connectivity : set data connectivity
	 *
	 * @return Data connectivity config (status code 202)
	 */
	@Override
	ResponseEntity<Object> internalConfigDataConnectivityPost(HttpServletRequest request, HttpServletResponse response) {
		return new ResponseEntity<>(stringToMap(internalApiDelegator.getDataConnectivityConfig()), HttpStatus.ACCEPTED);
	}

	/**
	 * GET /internal/containers/{id}/log : Get container log
	 *
	 * @param id Id uid of the machine (required)
	 * @return Container log data (status code 200)
	 */
	@Override
	ResponseEntity<GridServiceLog> internalContainersIdLogGet(@PathVariable("id") String id,
															  HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(internalApiDelegator.getContainerLog(id));
	}


	/**
	 * GET /internal/db/metadata : get the external db metadata
	 *
	 * @param driverClassName driverClassName (required)
	 * @param dbUrl           dbUrl (required)
	 * @return DB metadata. (status code 200)
	 */
	@Override
	ResponseEntity<DbConnectivityData> internalDbMetadataGet(
			@RequestParam(value = "driverClassName", required = true) String driverClassName,
			@RequestParam(value = "dbUrl", required = true) String dbUrl,
			@RequestParam(value = "driverJarFilePath", required = false) String driverJarFilePath,
			@RequestParam(value = "resourceName", required = false) String resourceName,
			@RequestParam(value = "mavenGroupId", required = false) String mavenGroupId,
			@RequestParam(value = "mavenArtifactId", required = false) String mavenArtifactId,
			@RequestParam(value = "mavenVersion", required = false) String mavenVersion,
			@RequestParam(value = "user", required = false) String user,
			@RequestParam(value = "password", required = false) String password,
			HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(
				internalApiDelegator.getDBMetadataDriverClassNameDbUrl(
						driverClassName,
						dbUrl,
						driverJarFilePath,
						resourceName,
						mavenGroupId,
						mavenArtifactId,
						mavenVersion,
						user,
						password));
	}

	/**
	 * GET /internal/download_dump : Get services dump
	 *
	 * @return The services dump (status code 200)
	 * or Wrong arguments (status code 400)
	 */
	@Override
	ResponseEntity<String> internalDownloadServicesDumpGet(
			@RequestParam(value = "container_id", required = false) String containerId
			, @RequestParam(value = "all_machines", required = false) Boolean allMachines
			, @RequestParam(value = "service_name", required = false) String serviceName,
			HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(internalApiDelegator.downloadServicesDumpGet(containerId, allMachines, serviceName, response));
	}

	/**
	 * GET /internal/heap_report/{id}/report : get heap report
	 *
	 * @return Heap Sizing Report. (status code 200)
	 */
	@Override
	public ResponseEntity<Object> internalHeapReportIdGetReportGet(
			@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(stringToMap(internalApiDelegator.getReportBySpaceName(id)));
	}

	/**
	 * GET /internal/heap_report/{id}/partition/{partitionId} : Get space partition heap report
	 *
	 * @param id          Id of space (required)
	 * @param partitionId Id of partition (required)
	 * @return Heap report (status code 200)
	 */
	@Override
	public ResponseEntity<Object> internalHeapReportIdPartitionPartitionIdGet(
			@PathVariable("id") String id,
			@PathVariable("partitionId") String partitionId,
			HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(stringToMap(internalApiDelegator.getHeapSizeReport(id, partitionId)));
	}

	/**
	 * GET /internal/pus/{serviceName}/resources_limit : Get PU resources limit
	 *
	 * @param serviceName Name of Pu (required)
	 * @return Pu resources limit details. (status code 200)
	 */
	@Override
	ResponseEntity<ResourcesLimits> internalPusServiceNameResourcesLimitGet(
			@PathVariable("serviceName") String serviceName,
			@RequestParam(value = "partitionId", required = false) String partitionId,
			HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(internalApiDelegator.getResourcesElastic(serviceName, partitionId));
	}

	/**
	 * POST /internal/pus/generate_and_deploy : Generate and deploy
	 *
	 * @param details Generate and deploy a processing unit (required)
	 * @return The new processing unit name (status code 202)
	 */
	@Override
	ResponseEntity<String> internalPusGenerateAndDeployPost(
			@RequestBody GenerateStatefulPuRequest details, HttpServletRequest request, HttpServletResponse response) {
		return new ResponseEntity<String>(internalApiDelegator.generateAndDeployStatefulPu(response, details, request), HttpStatus.ACCEPTED);
	}

	/**
	 * POST /internal/pus/generate : generate jar
	 *
	 * @param details Data required for generate and deploy a processing unit (required)
	 * @return The new processing unit name (status code 202)
	 */
	@Override
	ResponseEntity<String> internalPusGeneratePost(@RequestBody String details, HttpServletRequest request, HttpServletResponse response) {
		return new ResponseEntity<String>(internalApiDelegator.generateStatefulPu(response, details), HttpStatus.ACCEPTED);
	}

	/**
	 * GET /internal/spaces/{id}/statistics/index_hits : Get index hit statistics of a space data type
	 *
	 * @param id           Id of space (required)
	 * @param dataTypeName Data type name (required)
	 * @return space index hit properties (status code 200)
	 */
	@Override
	ResponseEntity<ObjectTypeIndexHitsProperties> internalSpacesIdStatisticsIndexHitsGet(@PathVariable("id") String id,
																						  @RequestParam(value = "dataTypeName", required = true) String dataTypeName,
																						  HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(hsqlDelegator.getSpaceDataTypeIndexHitsProperties(id, dataTypeName));
	}

	/*
	 * GET /internal/spaces/utilization : Get spaces utilization
	 *
	 * @return A list of SpaceUtilization (status code 200)
	 */
	@Override
	ResponseEntity<List<SpaceUtilization>> internalSpacesUtilizationGet(HttpServletRequest request, HttpServletResponse response) {
		return new ResponseEntity<>(internalApiDelegator.getSpacesUtilizationFromRest(), HttpStatus.OK);
	}

	/*
	 * GET /internal/spaces/{id}/expressionquery : Query a space
	 *
	 * @return A list of Space documents (status code 200)
	 */
	@Override
	ResponseEntity<SpaceQueryResultUI> internalSpacesIdExpressionqueryGet(@PathVariable("id") String id,
																		  @RequestParam(value = "expression", required = true) String expression,
																		  @RequestParam(value = "withExplainPlan", required = false) Boolean withExplainPlan,
																		  @RequestParam(value = "ramOnly", required = false) Boolean ramOnly,
																		  HttpServletRequest request,
																		  HttpServletResponse response) {
		String user = getUser();
		String credentials = getCredentials();
		return ResponseEntity.ok(internalApiDelegator.querySpace(id, expression, withExplainPlan, user, credentials, ramOnly));
	}

	/**
	 * POST /kubernetes/pus/predeploy : Pre-deploy processing unit
	 *
	 * @param pu Processing unit configuration (required)
	 * @return Pre-deploy file. E.g: j-spring.xml (status code 202)
	 */
	@Override
	ResponseEntity<String> internalKubernetesPusPredeployPost(@RequestBody ProcessingUnitRequest pu, HttpServletRequest request, HttpServletResponse response) {
		return new ResponseEntity<String>(internalApiDelegator.predeploy(pu, createRequestInfo(request)), HttpStatus.ACCEPTED);
	}

	/**
	 * POST /kubernetes/pus/{id}/postdeploy : Post-deploy processing unit
	 *
	 * @param id public uuid of the pu (required)
	 * @return Status (status code 202)
	 */
	@Override
	ResponseEntity<String> internalKubernetesPusIdPostdeployPost(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
		return new ResponseEntity<String>(internalApiDelegator.postdeploy(id, createRequestInfo(request)), HttpStatus.ACCEPTED);
	}

	/**
	 * GET /internal/kubernetes/resources_limit/{id} : Get Kubernetes statefulsets resources
	 *
	 * @param id            service name (required)
	 * @param partitionIds  (optional)
	 * @return Resource limits of the statefulsets (status code 200)
	 */
	@Override
	ResponseEntity<ResourceLimits> internalKubernetesResourcesLimitIdGet(
			@PathVariable("id") String id,
			@RequestParam(value = "partitionIds", required = false) List<String> partitionIds,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<V1StatefulSet> statefulSetList = internalApiDelegator.getStatefulStFromService(id);
		HashSet<V1StatefulSet> v1StatefulSets;
		if (partitionIds!=null && !partitionIds.isEmpty()) {
			v1StatefulSets = internalApiDelegator.getStatefulSetHashSet(id, partitionIds);
		} else v1StatefulSets = new HashSet<>(statefulSetList);
		Map<Quantity, Integer> freqCPU = new HashMap<>();
		Map<Quantity, Integer> freqMemory = new HashMap<>();
		ResourceLimits resourceLimits = new ResourceLimits();
		for (V1StatefulSet statefulSet : v1StatefulSets) {//count how often each limit occurs across the statefulsets
			Map<String, Quantity> resourcesStatefulSet = statefulSet.getSpec().getTemplate().getSpec().getContainers().get(0).getResources().getLimits();
			Quantity cpu = resourcesStatefulSet.get("cpu");
			Quantity memory = resourcesStatefulSet.get("memory");
			if(cpu!=null) {
				Integer val = freqCPU.get(cpu);
				if (val != null) {
					freqCPU.put(cpu, val + 1);
				} else {
					freqCPU.put(cpu, 1);
				}
			}
			if(memory!=null) {
				Integer val = freqMemory.get(memory);
				if (val != null) {
					freqMemory.put(memory, val + 1);
				} else {
					freqMemory.put(memory, 1);
				}
			}
		}
		Quantity memory = freqMemory.isEmpty() ? null : Collections.max(freqMemory.entrySet(), Map.Entry.comparingByValue()).getKey();
		if(freqCPU.isEmpty()){
			resourceLimits.add(new ResourceLimit("cpu", BigDecimal.ZERO, "DECIMAL_SI", "1000m"));
		} else {
			Quantity cpu = Collections.max(freqCPU.entrySet(), Map.Entry.comparingByValue()).getKey();
			resourceLimits.add(new ResourceLimit("cpu", cpu.getNumber(), cpu.getFormat().toString(), cpu.toSuffixedString()));
		}
		if (memory == null) {
			return ResponseEntity.ok(resourceLimits);
		}
		Quantity podMemory = getPodMemory(v1StatefulSets.iterator().next());
		resourceLimits.add(new ResourceLimit("podMemory", podMemory.getNumber(), podMemory.getFormat().toString(), podMemory.toSuffixedString()));
		Quantity newMemory = new Quantity(memory.getNumber().subtract(podMemory.getNumber()), memory.getFormat());
		resourceLimits.add(new ResourceLimit("memory", newMemory.getNumber(), newMemory.getFormat().toString(), newMemory.toSuffixedString()));
		return ResponseEntity.ok(resourceLimits);
	}

	private Quantity getPodMemory(V1StatefulSet statefulSet) {
		List<String> resourcesArgs = statefulSet.getSpec().getTemplate().getSpec().getContainers().get(0).getArgs();
		String q;
		Quantity podMemory = null;
		for (String s : resourcesArgs) {
			if (s.startsWith("java.heap=limit-")) {
				q = s.replace("java.heap=limit-", "");
				podMemory = new Quantity(q);
			}
		}
		return podMemory;
	}

	/**
	 * GET /internal/proxystatistics: proxy pool statistics
	 *
	 * @return proxy pool statistics.(status code 200)
	 */
	@Override
	ResponseEntity<ProxyStatistics> internalProxystatisticsGet(HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(internalApiDelegator.getProxyPoolStatistic());
	}

	/**
	 * Generates wrapper classes for the space types and sends them as a zip,
	 * or as a single source file when a type name is given.
	 */
	@Override
	ResponseEntity<String> internalGenerateJavaCodeGet(@RequestParam(value = "spaceName", required = true) String spaceName,
													   @RequestParam(value = "typeName", required = false) String typeName,
													   HttpServletRequest request, HttpServletResponse response) {
		String targetDir;
		Path generatorDir = Paths.get(SystemLocations.singleton().work() + "/generator").toAbsolutePath().normalize();
		Path targetPath = generatorDir.resolve(spaceName).normalize();
		if (!targetPath.startsWith(generatorDir) || targetPath.equals(generatorDir)) {
			return new ResponseEntity<>("Invalid space name: " + spaceName, HttpStatus.BAD_REQUEST);
		}
		try {
			targetDir = Files.createDirectories(targetPath).toString();
		} catch (IOException e) {
			return generalException(e.getMessage());
		}

		SpaceDocumentWrapperJavaClassGenerator spaceDocumentWrapperJavaClassGenerator = new SpaceDocumentWrapperJavaClassGenerator();
		setParametersForGenerator(spaceDocumentWrapperJavaClassGenerator, targetDir);
		GigaSpace gigaSpace = internalApiDelegator.getGigaSpace(spaceName);
		try {
			spaceDocumentWrapperJavaClassGenerator.generate(gigaSpace, typeName);
		} catch (Exception e) {
			return generalException(e.getMessage());
		}
		try {
			if (typeName == null) {
				File zipName = new File(targetDir + ".zip");
				FileUtils.zipFolder(new File(targetDir).toPath(), zipName.toPath());
				internalApiDelegator.downloadZip(response, zipName);
			} else {
				Path classFile = targetPath.resolve(getClassName(typeName) + ".java").normalize();
				if (!classFile.startsWith(targetPath)) {
					return new ResponseEntity<>("Invalid type name: " + typeName, HttpStatus.BAD_REQUEST);
				}
				String path = targetDir + File.separator + getClassName(typeName) + ".java";
				FileUtils.downloadFile(path, request, response);
			}
		} catch (Exception e) {
			return generalException(e.getMessage());
		} finally {
			try {
				FileUtils.deleteRecursive(targetPath);
				Files.deleteIfExists(Paths.get(targetDir + ".zip"));
			} catch (IOException e) {
				return generalException(e.getMessage());
			}
		}
		return ResponseEntity.ok("");
	}

	private void setParametersForGenerator(SpaceDocumentWrapperJavaClassGenerator spaceDocumentWrapperJavaClassGenerator,
										   String targetDir) {
		String classnameSuffix = "_Wrapper";
		String packageName = "com.gs.model";
		String delimiter = "_";
		spaceDocumentWrapperJavaClassGenerator.setClassnameSuffix(classnameSuffix);
		spaceDocumentWrapperJavaClassGenerator.setPackageName(packageName);
		spaceDocumentWrapperJavaClassGenerator.setDelimiter(delimiter);
		spaceDocumentWrapperJavaClassGenerator.setTargetDir(targetDir);
	}

	private String getClassName(String typeName) {
		String classnameSuffix = "_Wrapper";
		String className = typeName;
		if (typeName.contains(".")) {
			className = typeName.substring(typeName.lastIndexOf('.') + 1);
		}
		return className + classnameSuffix;
	}

	private ResponseEntity<String> generalException(String message) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		return new ResponseEntity<>(message, headers, HttpStatus.INTERNAL_SERVER_ERROR);
	}

	/**
	 * GET /kubernetes/statefulsets/{id}/routing : Get routing.
	 *
	 * @param id public uuid of the pu (required)
	 * @return Routing json (status code 200)
	 */
	@Override
	ResponseEntity<Topology> internalIdRoutingGet(@PathVariable("id") String id,
												  @RequestParam(value = "generation", required = true) Integer generation,
												  HttpServletRequest request, HttpServletResponse response) {
		return ResponseEntity.ok(internalApiDelegator.pusIdRoutingGet(id, generation));
	}
}
