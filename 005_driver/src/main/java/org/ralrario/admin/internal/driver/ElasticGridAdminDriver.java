/*
 * Drives processing-unit lifecycle operations by turning admin calls into requests sent through a
 * REST client to a remote service-control API. Deploy and both kinds of scaling post a request,
 * then block on waitForStatusUpdate with the returned status id, while undeploy posts and returns
 * without waiting. Checked client failures are logged and rethrown as AdminException. beforeDeploy
 * registers a stub processing unit in the admin so it is visible before the real one is
 * discovered. generateDump writes the remote state dump and each allocation's logs to local files,
 * and memory and cpu strings go through parseResourceValue, which maps null to null and rejects
 * non-numeric text.
 */
package org.ralrario.admin.internal.driver;

import com.mileren.api.InternalApi;
import com.mileren.elasticgrid.servicedump.AllocationLog;
import com.mileren.elasticgrid.servicedump.DumpStateLogResponse;
import com.mileren.elasticgrid.servicedump.JobLogs;
import com.mileren.grid.gsm.PUDetails;
import com.mileren.internal.cluster.UndeployedPuMetaData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.MarshalledObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.ralrario.admin.AdminException;
import org.ralrario.admin.internal.admin.InternalAdmin;
import org.ralrario.admin.internal.pu.DefaultProcessingUnit;
import org.ralrario.admin.internal.pu.InternalProcessingUnit;
import org.ralrario.admin.internal.pu.InternalProcessingUnits;
import org.ralrario.admin.internal.pu.quiesce.QuiesceManager;
import org.ralrario.admin.internal.pu.quiesce.ZookeeperQuiesceManager;
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener;
import org.ralrario.admin.internal.space.events.InternalSpaceDeleteInstancePersistentDataEventListener;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnitType;
import org.ralrario.admin.pu.config.ProcessingUnitConfig;
import com.mileren.gsctl.server.service.ResourcesResponse;
import org.ralrario.admin.rest.gsctl.GSCTLClient;
import com.mileren.gsctl.server.service.ServiceExistResponse;
import com.mileren.cli.model.ServiceType;
import com.mileren.gsctl.server.Status;
import com.mileren.gsctl.server.exceptions.BadRequestException;
import com.mileren.gsctl.server.exceptions.HttpStatusException;
import com.mileren.gsctl.server.exceptions.StatusException;
import com.mileren.gsctl.server.service.DeployServiceRequest;
import com.mileren.gsctl.server.service.ScaleServiceHorizontalRequest;
import com.mileren.gsctl.server.service.ScaleServiceVerticalRequest;
import com.mileren.gsctl.server.service.UndeployServiceRequest;
import org.ralrario.core.properties.BeanLevelProperties;
import org.ralrario.pu.sla.SLA;

@InternalApi
public class ElasticGridAdminDriver extends InternalAdminDriver {
    /**
     * Base endpoint handed once to the client; every request path below is relative to it.
     */
    private static final String url = "https://gsctl-api.service.consul:8098/api/v1";
    /**
     * Used only to format allocation timestamps into the names of dump log directories.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final QuiesceManager quiesceManager;
    /**
     * Built once in initClient and shared by every remote call in this driver.
     */
    private GSCTLClient gsctlClient;

    public ElasticGridAdminDriver(InternalAdmin admin) {
        super(admin);
        initClient();
        // The quiesce manager is built on the inherited attribute store and is returned as is by
        // getQuiesceManager.
        this.quiesceManager = new ZookeeperQuiesceManager(attributeStore);
    }

    private void initClient() {
        gsctlClient = new GSCTLClient(url);
    }

    @Override
    public QuiesceManager getQuiesceManager() {
        return this.quiesceManager;
    }

    @Override
    public boolean isDeployed(String puName) {
        try {
            ServiceExistResponse response = gsctlClient.getServiceExist(String.format("service/%s", puName));
            // A service counts as deployed if the remote API reports it or a node for it exists in
            // the inherited store, so either source alone is enough.
            return response.getServiceExist() || hasZkNode(puName);
        } catch (IOException | BadRequestException | HttpStatusException e) {
            logger.error("Failed to check if service [" + puName + "] exists", e);
            throw new AdminException("Failed to check if service [" + puName + "] exist", e);
        }
    }

    @Override
    protected void deploy(ProcessingUnitConfig puConfig, String applicationName) {
        try {
            final String productType = (String) puConfig.getContextProperties().get("productType");
            final String productVersion = (String) puConfig.getContextProperties().get("productVersion");
            // Optional context properties fall back to fixed defaults: license "tryme", memory
            // "512" and cpu "500"; productType and productVersion stay null when absent.
            final String license = (String) puConfig.getContextProperties().getOrDefault("license", "tryme");
            final String memory = (String) puConfig.getContextProperties().getOrDefault("memory", "512");
            final String cpu = (String) puConfig.getContextProperties().getOrDefault("cpu", "500");
            final String url = puConfig.getProcessingUnit();
            // HA is set only when the backup count is exactly 1; a null count becomes 0 through
            // getIntegerValue, so it gives false.
            final boolean ha = ElasticGridAdminDriver.getIntegerValue(puConfig.getNumberOfBackups()) == 1;
            final Properties properties = new Properties();
            // The whole context map is copied into the request, including the keys already read
            // out above.
            properties.putAll(puConfig.getContextProperties());
            // The service type decides below whether the count is sent as partitions or instances.
            final ServiceType type = this.configureServiceType(puConfig);

            // A value of -1 marks the field the request does not use. Stateful services send
            // partitions, others send instances. A null count defaults to 1 instance, or to 1
            // partition for stateful services.
            int partitions = -1;
            int instances = -1;
            if (!type.equals(ServiceType.STATEFUL) && puConfig.getNumberOfInstances() == null)
                instances = 1;
            else if (type == ServiceType.STATEFUL)
                partitions = puConfig.getNumberOfInstances() == null ? 1 : puConfig.getNumberOfInstances();
            else
                instances = puConfig.getNumberOfInstances();
            // cpu is parsed to an int here while memory stays a string, so the cpu context value
            // must be numeric text.
            DeployServiceRequest request = new DeployServiceRequest(puConfig.getName(), url, type, ha, partitions, instances, memory, Integer.parseInt(cpu), license, properties, productType, productVersion);
            if (logger.isDebugEnabled())
                logger.info("Sending deploy request to nomad:\n" +
                        "name: " + request.getName() + "\n" +
                        "PU_URL: " + request.getUrl() + "\n" +
                        "instances: " + request.getInstances() + "\n" +
                        "partitions: " + request.getPartitions() + "\n" +
                        "serviceType: " + request.getServiceType() + "\n" +
                        "isHa: " + request.isHa() + "\n" +
                        "license: " + request.getLicense() + "\n" +
                        "memory: " + request.getMemory() + "\n" +
                        "cpu: " + request.getCpu() + "\n" +
                        "productType: " + request.getProductType() + "\n" +
                        "productVersion: " + request.getProductVersion());

            Status status = gsctlClient.post("deploy", request);
            // Blocks until the remote operation reports a final status; a failure status or an
            // interrupt arrives as an exception and becomes AdminException.
            gsctlClient.waitForStatusUpdate(status.getId());

        } catch (HttpStatusException | BadRequestException | IOException | InterruptedException | StatusException e) {
            logger.error("Failed to deploy [" + puConfig.getName() + "]", e);
            throw new AdminException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteSpaceInstancesPersistentData(UndeployedPuMetaData puMetaData, String spaceName,
                                                   InternalSpaceDeleteInstancePersistentDataEventListener listener) {
        // Persistent data deletion has no remote counterpart here, so the call always fails with
        // UnsupportedOperationException.
        throw unsupported();
    }

    @Override
    protected void beforeDeploy(ProcessingUnitConfig puConfig) throws IOException {
        super.beforeDeploy(puConfig);
        // Register a stub processing unit until the real one is discovered
        synchronized (admin) {
            final BeanLevelProperties beanLevelProperties = new BeanLevelProperties();
            final PUDetails standalonePuDetails = new PUDetails(puConfig.getName(),
                    2,
                    false,
                    puConfig.getNumberOfInstances() == null ? 1 : puConfig.getNumberOfInstances(),
                    puConfig.getNumberOfBackups() == null ? 0 : puConfig.getNumberOfBackups(),
                    ProcessingUnitType.UNKNOWN.name(),
                    new MarshalledObject<>(beanLevelProperties),
                    new MarshalledObject<>(new SLA()),
                    Collections.emptyMap(),
                    0,
                    null,
                    null,
                    null,
                    null);
            final InternalProcessingUnit processingUnit = new DefaultProcessingUnit(admin,
                    (InternalProcessingUnits) admin.getProcessingUnits(),
                    standalonePuDetails,
                    beanLevelProperties);
            processingUnit.setStatus(standalonePuDetails.getStatus());
            // The stub flag marks this unit as a placeholder for the one that is later discovered.
            processingUnit.setStub(true);
            ((InternalProcessingUnits) admin.getProcessingUnits()).addProcessingUnit(processingUnit);
        }
    }

    private ServiceType configureServiceType(ProcessingUnitConfig puConfig) {
        // The .war check runs first, so a web archive is WEB even when a cluster schema is also
        // set; the suffix test ignores case, so "app.WAR" also matches.
        if (puConfig.getProcessingUnit().toLowerCase().endsWith(".war"))
            return ServiceType.WEB;
        // Any non-empty cluster schema makes the unit STATEFUL; null or "" falls through to
        // STATELESS.
        if (ElasticGridAdminDriver.isDefined(puConfig.getClusterSchema()))
            return ServiceType.STATEFUL;
        return ServiceType.STATELESS;
    }

    private static boolean isDefined(String text) {
        // Returns false for null and for the empty string.
        return text != null && text.length() > 0;
    }

    private static int getIntegerValue(Integer value) {
        // Maps null to 0 so callers can compare counts and resource values without null checks.
        return value == null ? 0 : value;
    }

    @Override
    public void scaleIn(ProcessingUnit pu, int factor) {
        try {
            // The target is the planned partition count minus factor: planned 4 and factor 1 send
            // 3; memory and cpu stay null.
            ScaleServiceHorizontalRequest request = new ScaleServiceHorizontalRequest(pu.getName(), (pu.getPlannedNumberOfPartitions() - factor), null, null);
            final Status status = gsctlClient.post("scale-h", request);
            gsctlClient.waitForStatusUpdate(status.getId());
        } catch (IOException | BadRequestException | HttpStatusException | InterruptedException | StatusException e) {
            logger.error("Failed to scale in [" + pu.getName() + "]", e);
            throw new AdminException(e.getMessage(), e);
        }
    }

    @Override
    public void scaleOut(ProcessingUnit pu, int factor, String memory, String cpu) {
        try {
            // Both memory and cpu must parse to non-zero numbers; null or "0" gives 0 here and is
            // rejected. This check runs inside the try, but IllegalArgumentException is not in the
            // catch list, so it reaches the caller unwrapped.
            if (getIntegerValue(parseResourceValue(memory)) == 0 || getIntegerValue(parseResourceValue(cpu)) == 0)
                throw new IllegalArgumentException("cpu and memory must be provided in ElasticGrid");
            // The target is the planned partition count plus factor: planned 4 and factor 2 send
            // 6, together with the parsed memory and cpu.
            ScaleServiceHorizontalRequest request = new ScaleServiceHorizontalRequest(pu.getName(),  (pu.getPlannedNumberOfPartitions() + factor), parseResourceValue(memory), parseResourceValue(cpu));
            final Status status = gsctlClient.post("scale-h", request);
            gsctlClient.waitForStatusUpdate(status.getId());
        } catch (IOException | BadRequestException | HttpStatusException | InterruptedException | StatusException e) {
            logger.error("Failed to scale out [" + pu.getName() + "]", e);
            throw new AdminException(e.getMessage(), e);
        }
    }

    @Override
    public ResourcesResponse getResources(String serviceName, String partitionId) {
        try {
            // Fetches the current memory and cpu limits of one partition; the partition id is
            // passed as a string.
            return gsctlClient.getResources(serviceName, partitionId);
        } catch (HttpStatusException | BadRequestException | IOException e) {
            throw new AdminException("Failed to get resources of processing unit", e);
        }
    }

    @Override
    public void scaleUpDownUnsafe(ProcessingUnit pu,Integer partitionId,String memory, String cpu, Long timeout,PuScaleVStatusChangedEventListener listener) {
        try {
            // memory and cpu may be null; parseResourceValue then passes null into the request,
            // while non-numeric text throws IllegalArgumentException.
            ScaleServiceVerticalRequest vSacleRequest = new ScaleServiceVerticalRequest(pu.getName(), partitionId, parseResourceValue(memory), parseResourceValue(cpu), timeout);
            if (logger.isDebugEnabled())
                logger.debug("Sending scale request to nomad:\n" +
                        "name: " + vSacleRequest.getName() + "\n" +
                        "partition Id:" + vSacleRequest.getPartitionId() + "\n" +
                        "memory: " + vSacleRequest.getMemoryMB() + "\n" +
                        "cpu: " + vSacleRequest.getCpuMhz() + "\n" +
                        "timeout: " + vSacleRequest.getTimeout());

            Status status = gsctlClient.post("scale-v", vSacleRequest);
            // This overload also gets the unit name, partition id and listener, so status changes
            // during the vertical scale can be reported to the listener.
            gsctlClient.waitForStatusUpdate(status.getId(),pu.getName(),partitionId, listener );

        } catch (HttpStatusException | BadRequestException | IOException | InterruptedException | StatusException | IllegalArgumentException e) {
            logger.error("Failed to scale [" + pu.getName() + "]", e);
            throw new AdminException(e.getMessage(), e);
        }
    }

    @Override
    public void validateScaleUpDownInput(String memory, String cpu){
        // Only validates: each value must be null or numeric, otherwise IllegalArgumentException
        // is thrown; the parsed results are dropped.
        this.parseResourceValue(memory);
        this.parseResourceValue(cpu);
    }

    @Override
    protected void undeploy(String puName) {
        try {
            UndeployServiceRequest undeployServiceRequest = new UndeployServiceRequest(puName);
            // The returned status is not awaited, so this returns once the request is accepted
            // rather than when the service is gone.
            gsctlClient.post("undeploy", undeployServiceRequest);
        } catch (HttpStatusException | BadRequestException | IOException e) {
            logger.error("Failed to undeploy [" + puName + "]", e);
            throw new AdminException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean isOrphanInstancesBeingProvisioned(String puName) {
        // Always reports no orphan instances for this driver.
        return false;
    }

    @Override
    protected boolean implicitContainers() {
        // Always true: containers are not managed as separate resources by this driver.
        return true;
    }

    @Override
    public List<File> generateDump() {
        DumpStateLogResponse result;
        try {
            // A failed fetch ends the dump with AdminException, since there is nothing to write
            // without the response.
            result = gsctlClient.get("state-dump",DumpStateLogResponse.class);
        } catch (IOException | BadRequestException | HttpStatusException e) {
            logger.error("Failed to fetch service dump from gsctl-api server", e);
            throw new AdminException(e.getMessage(), e);
        }

        List<File> logFiles = new ArrayList<>();
        // Paths are relative, so the files land under the process working directory and any
        // earlier dump files there are overwritten.
        File elasticgridStateFile = new File("elasticgrid-state.txt");
        try {
            writeToFile(result.getStateDumpResult(), elasticgridStateFile);
            logFiles.add(elasticgridStateFile);

        } catch (IOException | AdminException e) {
            logger.error("Failed to fetch elasticgrid-state.txt from state-dump", e);
        }
        String logsDirName = "elasticgrid-logs";
        for (JobLogs jobLogs : result.getJobLogs()) {

            String jobDirName = logsDirName + File.separatorChar + jobLogs.getName();
            for (AllocationLog allocationLog : jobLogs.getLogs()) {
                try {
                    // Each allocation gets its own directory,
                    // elasticgrid-logs/<job>/<job>-<timestamp>-<allocId>, so two allocations of
                    // one job never share a file.
                    String allocationsLogsDirName = jobDirName + File.separatorChar + jobLogs.getName() + "-"
                            + simpleDateFormat.format(allocationLog.getTimestamp()) + "-" + allocationLog.getAllocId();
                    File parentFile = new File(allocationsLogsDirName);
                    File stdout = new File(parentFile, "stdout.txt");
                    File stderr = new File(parentFile, "stderr.txt");
                    writeToFile(allocationLog.getStdout(), stdout);
                    writeToFile(allocationLog.getStderr(), stderr);
                    // Both files are added only after both writes succeed; if stdout is written
                    // but stderr fails, neither is listed.
                    logFiles.add(stdout);
                    logFiles.add(stderr);

                } catch (IOException | AdminException e) {
                    logger.error("Failed to fetch logs dump from state-dump", e);
                }
            }

        }

        // Holds only the files written without error, in write order, state file first.
        return logFiles;

    }

    private void writeToFile(String content, File file) throws IOException {
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists())
            parentFile.mkdirs();

        file.createNewFile();
        if (!file.exists())
            throw new AdminException("Failed to create log file " + file.getAbsolutePath());

        // FileWriter opened without append mode truncates the file, so the content replaces
        // whatever an earlier dump left.
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.append(content);
            fileWriter.flush();
        }
    }

    /**
     * Returns null for null input, the parsed int for numeric text such as "1024", and throws
     * IllegalArgumentException for text like "1g".
     */
    public Integer parseResourceValue(String value){
        if(value != null) {
            try {
                return Integer.parseInt(value);
            }catch(NumberFormatException e){
                throw new IllegalArgumentException("Resource value have to be numeric");
            }
        }
        return null;
    }

    @Override
    public boolean checkIfPartitionHasAlreadyProvidedResource(ProcessingUnit pu,Integer partitionId,String memory,String cpu){

        Integer requestedMemory = parseResourceValue(memory);
        Integer requestedCpu = parseResourceValue(cpu);

        // A remote failure here reaches the caller as the AdminException thrown by getResources.
        ResourcesResponse resourcesResponse = getResources(pu.getName(), partitionId.toString());

        Integer currMemory = resourcesResponse.getMemoryLimit();
        Integer currCpu = resourcesResponse.getCpuLimit();

        // A null request for a resource counts as already met. Example: memory "1024", cpu null
        // and a current memory limit of 1024 give true; a requested value against a null current
        // limit gives false.
        return (requestedMemory == null || requestedMemory.equals(currMemory)) && (requestedCpu == null || requestedCpu.equals(currCpu));
    }


    /**
     * Returns the exception rather than throwing it, so callers write "throw unsupported()" and
     * the compiler sees the method end.
     */
    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("This operation is currently not supported for ElasticGrid");
    }
}
