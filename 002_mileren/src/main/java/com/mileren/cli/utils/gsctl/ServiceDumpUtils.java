/*
 * Builds a plain-text service dump of a Nomad cluster, plus the stdout and stderr logs of the
 * gsctl-api job. Both public entry points read Hosts from GsctlDataHelper, and each private helper
 * opens its own NomadApiClient in try-with-resources, which is closed before the helper returns.
 * The manager section is parsed from manager allocation logs. Processing-unit data goes from the
 * job list through handleStateDump into a TreeMap of JobStateManager, which createPUStateDump
 * renders in key order. A failure on one manager allocation is logged and its message written into
 * the dump, and the dump goes on.
 */
package com.mileren.cli.utils.gsctl;

import com.mileren.cli.model.Constants;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.Pair;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.elasticgrid.servicedump.AllocationLog;
import com.mileren.elasticgrid.servicedump.JobLogs;
import com.mileren.internal.utils.GsEnv;
import com.hashicorp.nomad.apimodel.AllocationListStub;
import com.hashicorp.nomad.apimodel.Deployment;
import com.hashicorp.nomad.apimodel.DeploymentState;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.JobListStub;
import com.hashicorp.nomad.apimodel.Node;
import com.hashicorp.nomad.apimodel.TaskGroup;
import com.hashicorp.nomad.javasdk.NomadApiClient;
import com.hashicorp.nomad.javasdk.NomadException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ConstantConditions")
public class ServiceDumpUtils {

    private final static Logger logger = LoggerFactory.getLogger(ServiceDumpUtils.class);

    /**
     * The manager dump runs first, then the processing-unit dump, each on its own client, and the
     * two are joined by one line separator. Exceptions from either dump reach the caller.
     */
    public static String generateStateServiceDump() throws GSCtlException, IOException, NomadException {
        Hosts hosts = GsctlDataHelper.getHosts();
        final String managerStateDump = getManagerStateDump(hosts);
        final String puStateDump = getProcessingUnitStateDump(hosts);
        return managerStateDump + System.lineSeparator() + puStateDump;
    }

    /**
     * Collects logs only for the "gsctl-api" job and its "server" task. Any exception while
     * collecting is logged at warn and swallowed, so the returned list may be empty.
     */
    public static List<JobLogs> generateLogs() throws GSCtlException {
        Hosts hosts = GsctlDataHelper.getHosts();
        List<JobLogs> jobLogs = new ArrayList<>();
        try {
            jobLogs.add(new JobLogs("gsctl-api", generateGsctlApiLog(hosts, "gsctl-api", "server")));
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return jobLogs;
    }

    /**
     * Reports on at most the three most recent "manager" allocations. For each one it scans the
     * stderr of its "script" task for the first "Started Lookup Service" line and writes the node
     * address and id, then the groups, service-id and locator parsed from that line.
     */
    private static String getManagerStateDump(Hosts hosts) throws IOException, NomadException {
        try (NomadApiClient client = NomadUtils.getClient(hosts)) {
            StringBuilder state = new StringBuilder();
            state.append("-------- Managers Job Info --------").append(System.lineSeparator());
            List<AllocationListStub> managerAllocations = client.getJobsApi().allocations("manager").getValue();
            // sort them by latest date
            managerAllocations.sort((a1, a2) -> a2.getDeploymentStatus().getTimestamp().compareTo(a1.getDeploymentStatus().getTimestamp()));
            // subList is a view of the sorted list and holds fewer than three entries when fewer
            // allocations exist.
            managerAllocations = managerAllocations.subList(0, Math.min(3, managerAllocations.size()));
            for (AllocationListStub allocation : managerAllocations) {
                try {
                    String nodeId = allocation.getNodeId();
                    String allocId = allocation.getId();
                    Node node = client.getNodesApi().info(nodeId).getValue();
                    // The HTTP address comes from a second info call for the same node id.
                    String address = client.getNodesApi().info(allocation.getNodeId()).getValue().getHttpAddr();
                    // Reads the stderr stream once, without following new output.
                    InputStream inputStream =client.getClientApi(node).logs(allocId,  "script",false, "stderr");
                    // count numbers each line read. The limit comes from a system property, with
                    // the Constants default when the property is unset.
                    int count = 1, maxIterations = GsEnv.propertyInt("java.elasticgrid.dump.maxManagerLogIterations")
                            .get(Constants.MANAGER_DUMP_MAX_ITERATIONS_DEFAULT);
                    String lusInfoLineRegex = "Started Lookup Service";
                    String line;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                        while ((line = reader.readLine()) != null) {
                            if (count++ < maxIterations) {
                                if (!line.contains(lusInfoLineRegex)) {
                                    continue;
                                }
                                state.append("Node: ").append(address).append(" (")
                                        .append(allocation.getNodeId()).append(")").append(System.lineSeparator());

                                // Each leading greedy group jumps to the last occurrence of its
                                // key. groups captures lazily up to the next "]", service-id up to
                                // the next comma, and locator greedily up to the last "]" on the
                                // line.
                                Pattern groupPattern = Pattern.compile("(?:.*)(?:groups=\\[)(.*?)(?:].*)");
                                Pattern serviceIdPattern = Pattern.compile("(?:.*)(?:service-id=)(.*?)(?:,.*)");
                                Pattern locatorPattern = Pattern.compile("(?:.*)(?:locator=)(.*)(?:].*)");
                                Matcher groupMatcher = groupPattern.matcher(line);
                                if (groupMatcher.find())
                                    state.append("    groups = ").append(groupMatcher.group(1))
                                            .append(System.lineSeparator());
                                Matcher serviceMatcher = serviceIdPattern.matcher(line);
                                if (serviceMatcher.find())
                                    state.append("    service-id = ").append(serviceMatcher.group(1))
                                            .append(System.lineSeparator());
                                Matcher locatorMatcher = locatorPattern.matcher(line);
                                if (locatorMatcher.find())
                                    state.append("    locator = ").append(locatorMatcher.group(1))
                                            .append(System.lineSeparator());
                                // only the first lookup service line is reported
                                break;
                            } else {
                                // Thrown inside the per-allocation try, so the catch below logs it
                                // and writes its message into the dump, then moves on to the next
                                // allocation.
                                throw new GSCtlException("Couldn't read manager: " + address + " state.");
                            }
                        }
                    }
                } catch (Exception t) {
                    logger.error(t.getMessage(), t);
                    state.append(t.getMessage()).append(System.lineSeparator());
                }
            }
            return state.toString();
        }
    }

    /**
     * Skips built-in services, the gsctl-api job, and jobs that have no meta or no PU_TYPE entry.
     * It fetches full job info for each remaining job and folds it into the map, which is keyed by
     * PU name.
     */
    private static String getProcessingUnitStateDump(Hosts hosts) throws IOException, NomadException, GSCtlException {
        try (NomadApiClient client = NomadUtils.getClient(hosts)) {
            Map<String, JobStateManager> serviceAndStatesMap = new TreeMap<>();
            ServicesYaml servicesYaml = GsctlDataHelper.getServicesYaml();
            // get built in services
            List<String> builtInServices = servicesYaml.getBuiltInServices().getServices().stream()
                    .map(Pair::getKey).collect(Collectors.toList());

            List<JobListStub> allJobsStub = client.getJobsApi().list().getValue();
            for (JobListStub jobStub : allJobsStub) {
                // Built-in names must match exactly, while gsctl-api is matched ignoring case.
                if (builtInServices.contains(jobStub.getName())
                        || jobStub.getName().equalsIgnoreCase("gsctl-api")) {
                    continue;
                }
                Job job = client.getJobsApi().info(jobStub.getId()).getValue();
                //collect metadata
                Map<String, String> meta = job.getMeta();
                if (meta == null)
                    continue;
                String puType = meta.get("PU_TYPE");
                if (puType == null)
                    continue;
                // Lowercasing keeps the type text uniform in the output. handleStateDump compares
                // it ignoring case anyway.
                puType = puType.toLowerCase();
                handleStateDump(client, serviceAndStatesMap, job, puType);
            }
            return createPUStateDump(serviceAndStatesMap);
        }
    }

    /**
     * Writes a header naming every processing unit in TreeMap key order, then one block per unit:
     * an overall line, a status line, and one line per partition job. Actual is planned minus
     * unhealthy, so planned 4 with unhealthy 1 gives "actual:3, planned:4". ", backups=1" appears
     * only when the unit is HA.
     */
    private static String createPUStateDump(Map<String, JobStateManager> serviceAndStatesMap) {
        StringBuilder pusList = new StringBuilder("----- Processing Units -----")
                .append(System.lineSeparator())
                .append("Processing Units Names: ");
        StringBuilder pusState = new StringBuilder();
        for (Map.Entry<String, JobStateManager> entry : serviceAndStatesMap.entrySet()) {
            String puName = entry.getKey();
            JobStateManager jobState = entry.getValue();
            pusList.append("[").append(puName).append("] ");

            Integer planned = jobState.getPlannedInstances();
            Integer actual = planned - jobState.getUnhealthyInstances();
            String overallState = String.format("[%s] {type=%s, instances=%d%s}",
                    jobState.getName(), jobState.getPuType(), planned, jobState.isHa() ? ", backups=1" : "");
            String status = String.format("- status: latestDeployment: %s, actual:%d, planned:%d",
                    jobState.isOverallHealthy() ? "healthy" : "unhealthy", actual, planned);
            pusState.append(overallState).append(System.lineSeparator());
            pusState.append(status).append(System.lineSeparator());
            // Partition lines come out in job-name order because the map is a TreeMap.
            jobState.getNameAndPartitionStates()
                    .values().forEach(partitionState ->
                            pusState.append(partitionState).append(System.lineSeparator()));
            // A blank line separates the blocks of successive units.
            pusState.append(System.lineSeparator());
        }
        return pusList.append(System.lineSeparator()).append(System.lineSeparator()).append(pusState).toString();
    }

    /**
     * A stateful unit counts its task groups as instances and is HA when it has exactly two. Any
     * other type uses the count of its first task group. Stateful jobs are grouped under their
     * PU_NAME meta, so several partition jobs merge into one entry. Other types are keyed by job
     * name, and a later job with the same name replaces the earlier one.
     */
    private static void handleStateDump(NomadApiClient client, Map<String, JobStateManager> serviceAndStatesMap, Job job, String puType) throws IOException, NomadException {
        boolean isStateful = puType.equalsIgnoreCase("stateful");

        // collect instances info
        int instances = isStateful ? job.getTaskGroups().size() : job.getTaskGroups().get(0).getCount();
        boolean ha = isStateful && instances == 2;
        String puName = isStateful ? job.getMeta().get("PU_NAME") : job.getName();
        // collect actual info
        Deployment latestDeployment = client.getJobsApi().latestDeployment(job.getId()).getValue();
        Boolean healthy = NomadUtils.isHealthy(latestDeployment);
        int unhealthyInstances = 0;
        // Unhealthy stays 0 when the deployment is healthy. Otherwise it is instances minus the
        // healthy allocations summed over the deployment's task groups: 2 instances with 1 healthy
        // allocation give 1. With no deployment at all, every instance counts as unhealthy.
        if (!healthy) {
            if (latestDeployment != null) {
                unhealthyInstances = instances - latestDeployment.getTaskGroups().values()
                        .stream().mapToInt(DeploymentState::getHealthyAllocs).sum();
            } else {
                unhealthyInstances = instances;
            }
        }
        // Builds the per-job line, for example "  - name, actual=1, planned=2".
        String state = getPUState(job, instances, unhealthyInstances);
        Map<String, String> nameAndState = Collections.singletonMap(job.getName(), state);
        if (isStateful) {
            // Get if exist state. Otherwise. create new one
            JobStateManager jobState = serviceAndStatesMap.get(puName);
            if (jobState == null) {
                jobState = new JobStateManager(puName, puType, ha, healthy,
                        nameAndState, instances, unhealthyInstances);
                serviceAndStatesMap.put(puName, jobState);
            } else {
                jobState.setHa(ha);
                jobState.updateOverallHealthy(healthy);
                jobState.addPartitionState(nameAndState);
                jobState.addPlannedInstances(instances);
                jobState.addUnhealthyInstances(unhealthyInstances);
            }
        } else {
            JobStateManager jobState = new JobStateManager(puName, puType, false,
                    healthy, nameAndState, instances, unhealthyInstances);
            // Here puName equals the job name, so the key matches the one used for stateful
            // lookups only by coincidence of naming.
            serviceAndStatesMap.put(job.getName(), jobState);
        }

    }

    private static String getPUState(Job job, Integer instances, Integer unhealthyInstances) {
        return String.format("  - %s, actual=%d, planned=%d",
                job.getName(),
                instances - unhealthyInstances,
                instances);
    }

    /**
     * For each allocation of the job, reads the full stderr and stdout of the given task as UTF-8
     * and records them with the allocation id and its deployment status timestamp. An IO failure
     * while reading, or a Nomad or IO failure while looking up the node, is logged and that
     * allocation is skipped.
     */
    private static List<AllocationLog> generateGsctlApiLog(Hosts hosts, String jobId, String taskName)
            throws IOException, NomadException {
        List<AllocationLog> logs = new ArrayList<>();
        try (NomadApiClient client = NomadUtils.getClient(hosts)) {

            List<AllocationListStub> allocations = client.getJobsApi().allocations(jobId).getValue();
            for (AllocationListStub allocation : allocations) {
                try {
                    String nodeId = allocation.getNodeId();
                    String allocId = allocation.getId();
                    Node node = client.getNodesApi().info(nodeId).getValue();
                    try (InputStream stderrInputStream = client.getClientApi(node).logs(allocId, taskName, false, "stderr");
                         InputStream stdoutInputStream = client.getClientApi(node).logs(allocId, taskName, false, "stdout")) {
                        String stderr = IOUtils.toString(stderrInputStream, StandardCharsets.UTF_8);
                        String stdout = IOUtils.toString(stdoutInputStream, StandardCharsets.UTF_8);
                        logs.add(new AllocationLog(allocId, stdout, stderr, allocation.getDeploymentStatus().getTimestamp()));
                    } catch (IOException exception) {
                        logger.warn(exception.getMessage(), exception);
                    }
                } catch (NomadException | IOException exception) {
                    logger.warn(exception.getMessage(), exception);
                }
            }
        }
        return logs;
    }

    /**
     * Accumulates one processing unit's totals across its partition jobs: planned and unhealthy
     * counts, the HA flag, combined health, and the per-job state lines.
     */
    private static class JobStateManager {
        private Integer unhealthyInstances;
        private final String name;
        private final String puType;
        private Integer plannedInstances;
        /**
         * Keyed by job name, so a partition line added again under the same job name replaces the
         * earlier one.
         */
        private final Map<String, String> nameAndPartitionStates = new TreeMap<>();
        private Boolean ha;
        private Boolean overallHealthy;

        /**
         * The given partition map is copied into the TreeMap, not kept as is.
         */
        public JobStateManager(String name,
                               String puType,
                               Boolean ha,
                               Boolean healthy,
                               Map<String, String> partitionState,
                               Integer plannedInstances,
                               Integer unhealthyInstances) {
            this.name = name;
            this.puType = puType;
            this.ha = ha;
            this.overallHealthy = healthy;
            this.plannedInstances = plannedInstances;
            this.unhealthyInstances = unhealthyInstances;
            this.nameAndPartitionStates.putAll(partitionState);
        }

        public void addPlannedInstances(Integer plannedInstances) {
            // Adds the value after auto-unboxing both Integers.
            this.plannedInstances += plannedInstances;
        }

        public void addUnhealthyInstances(Integer unhealthyInstances) {
            this.unhealthyInstances += unhealthyInstances;
        }

        public Integer getUnhealthyInstances() {
            return unhealthyInstances;
        }

        public Integer getPlannedInstances() {
            return plannedInstances;
        }

        public void addPartitionState(Map<String, String> partitionState) {
            nameAndPartitionStates.putAll(partitionState);
        }

        public String getName() {
            return name;
        }

        public String getPuType() {
            return puType;
        }

        /**
         * Returns the live internal map, not a copy.
         */
        public Map<String, String> getNameAndPartitionStates() {
            return nameAndPartitionStates;
        }

        public boolean isOverallHealthy() {
            return overallHealthy;
        }

        public boolean isHa() {
            return ha;
        }

        public void setHa(boolean ha) {
            this.ha = ha;
        }

        /**
         * Only moves from healthy to unhealthy. A healthy argument leaves the current value as it
         * is, so one unhealthy partition marks the whole unit unhealthy.
         */
        public void updateOverallHealthy(boolean overallHealthy) {
            if (!overallHealthy)
                this.overallHealthy = false;
        }
    }

}
