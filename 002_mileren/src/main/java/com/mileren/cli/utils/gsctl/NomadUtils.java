/*
 * Wraps the Nomad Java SDK for the CLI. It builds authenticated clients, looks up jobs,
 * allocations, nodes and deployments, and turns allocation ports into service URLs. It also polls
 * until jobs run or deploy healthily, and registers or stops jobs. Almost every method opens its
 * own short-lived NomadApiClient through getClient, passing a server IP rather than a client.
 * getNomadUrl picks the address, using localhost when the static isInNomad flag is set.
 * getRootToken picks the token, from TokenHolder or the token file. checkJobPlan can be called
 * before runJob to reject a job that Nomad reports it cannot place.
 */
package com.mileren.cli.utils.gsctl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ACLToken;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.JobDescription;
import com.mileren.cli.model.Pair;
import com.mileren.cli.model.JobAllocation;
import com.mileren.cli.model.ProgressTracker;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.output.Console;
import com.mileren.gsctl.server.service.StatefulServiceUtils;
import com.mileren.gsctl.server.service.TokenHolder;
import com.hashicorp.nomad.apimodel.AclPolicy;
import com.hashicorp.nomad.apimodel.AclToken;
import com.hashicorp.nomad.apimodel.Allocation;
import com.hashicorp.nomad.apimodel.AllocationListStub;
import com.hashicorp.nomad.apimodel.AllocationMetric;
import com.hashicorp.nomad.apimodel.Deployment;
import com.hashicorp.nomad.apimodel.DeploymentState;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.JobListStub;
import com.hashicorp.nomad.apimodel.JobPlanResponse;
import com.hashicorp.nomad.apimodel.JobSummary;
import com.hashicorp.nomad.apimodel.NetworkResource;
import com.hashicorp.nomad.apimodel.Node;
import com.hashicorp.nomad.apimodel.NodeListStub;
import com.hashicorp.nomad.apimodel.Port;
import com.hashicorp.nomad.apimodel.Resources;
import com.hashicorp.nomad.apimodel.Task;
import com.hashicorp.nomad.apimodel.TaskEvent;
import com.hashicorp.nomad.apimodel.TaskGroup;
import com.hashicorp.nomad.apimodel.TaskState;
import com.hashicorp.nomad.javasdk.ErrorResponseException;
import com.hashicorp.nomad.javasdk.JobsApi;
import com.hashicorp.nomad.javasdk.NomadApiClient;
import com.hashicorp.nomad.javasdk.NomadApiConfiguration;
import com.hashicorp.nomad.javasdk.NomadException;
import com.hashicorp.nomad.javasdk.NomadJson;
import com.hashicorp.nomad.javasdk.ServerQueryResponse;
import com.hashicorp.nomad.javasdk.ServerResponse;
import com.hashicorp.nomad.javasdk.WaitStrategy;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NomadUtils {

    public static final Logger logger = LoggerFactory.getLogger(NomadUtils.class.getName());
    /**
     * Used only to read the JSON token file in getRootToken.
     */
    private static final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
    /**
     * Copied once when the class loads. When true, most addresses become localhost instead of the
     * given server IP, except where a public IP is requested explicitly.
     */
    private static final boolean isInNomad = GSCtlUtils.isInNomad;

    /**
     * The token comes from getRootToken, which can be null outside Nomad when no token file
     * exists; the client is then built with that null token.
     */
    public static NomadApiClient getClient(String nomadServerIP) {
        return getClient(nomadServerIP, getRootToken());
    }

    /**
     * The address is https on port 4646 via getNomadUrl, so inside Nomad the passed IP is replaced
     * by localhost. The caller owns the returned client and must close it; the methods here do so
     * with try-with-resources.
     */
    public static NomadApiClient getClient(String nomadServerIP, String token) {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setTlsSkipVerify(true)
                .setAddress(getNomadUrl(nomadServerIP))
                .setAuthToken(token)
                .build();
        return new NomadApiClient(config);
    }

    /**
     * Addresses the first master's public IP through getNomadServerUrl, which still resolves to
     * localhost inside Nomad.
     */
    public static NomadApiClient getClient(Hosts hosts) {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setTlsSkipVerify(true)
                .setAddress(getNomadServerUrl(hosts))
                .setAuthToken(getRootToken())
                .build();
        return new NomadApiClient(config);
    }

    /**
     * Blocks until the Nomad server answers, waiting up to timeout seconds. A 200 or a 403 returns
     * normally; any other status or a failure to connect ends in GSCtlException.
     */
    public static void awaitNomadServer(String nomadServerIP, int timeout) throws GSCtlException {
        String nomadUI = getNomadUrl(nomadServerIP);
        try (NomadApiClient client = getClient(nomadServerIP)) {
            final int statusCode = client.pollUntilServerIsReady(
                    true, null, WaitStrategy.waitForSeconds(timeout))
                    .getHttpResponse().getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new GSCtlException("Nomad UI " + nomadUI + " has returned status code "+ statusCode);
            }
        } catch (ErrorResponseException e) {
            // A 403 response still means the server is up.
            if (e.getServerErrorCode() == 403) {
                return;
            }
            throw new GSCtlException("Nomad UI " + nomadUI + " has returned status code "+ e.getServerErrorCode());
        } catch (Throwable e) {
            throw new GSCtlException("Nomad UI " + nomadUI + " is not reachable", e);
        }
    }

    public static String getNomadServerUrl(Hosts hosts) {
        return getNomadServerUrl(hosts, false);
    }

    /**
     * Takes the first master's public IP, so an empty masters list throws
     * IndexOutOfBoundsException. With returnPublicIP true, that IP is kept even inside Nomad.
     */
    public static String getNomadServerUrl(Hosts hosts, boolean returnPublicIP) {
        return getNomadUrl(hosts.getMasters().get(0).getPublicIp(),returnPublicIP);
    }

    /**
     * Resolves the port labelled _REST_PORT on task 'script' of group '1' of job 'manager'. The
     * SSL choice comes from the services YAML, not from the running job as in the overload below.
     */
    public static String getManagerUrl(Hosts hosts, ServicesYaml servicesYaml) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(
                hosts.getMasters().get(0).getPublicIp(),
                "manager", "1", "script", "_REST_PORT",
                isMangerSSLEnabled(servicesYaml));
    }

    public static String getManagerUrl(Hosts hosts) throws NomadException, IOException, GSCtlException {
        String nomadIP = hosts.getMasters().get(0).getPublicIp();
        // The manager serves https unless its job's meta turns SSL off, as its launch script reads it.
        String ssl = getJob(nomadIP, "manager").getTaskGroups().get(0).getMeta().get("MANAGER_REST_SSL_ENABLED");
        // Any meta value other than 'false' in any letter case, including a missing value, keeps
        // https.
        return getServiceUrl(nomadIP, "manager", "1", "script", "_REST_PORT", !"false".equalsIgnoreCase(ssl));
    }

    /**
     * SSL defaults to on. A missing properties map or a missing sslEnabled key yields true, and
     * only the value 'false' in any letter case turns it off.
     */
    public static boolean isMangerSSLEnabled(ServicesYaml servicesYaml) {
        Map<String, String> properties = servicesYaml.getBuiltInServices().getManager().getProperties();
        if (properties != null) {
            return !properties.getOrDefault("sslEnabled", "true").equalsIgnoreCase("false");
        }
        return true;
    }

    /**
     * The port label is _ZEPPELIN_PORT, not 'https', so the URL is built with http.
     */
    public static String getZeppelinUrl(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "zeppelin", "zeppelin", "script", "_ZEPPELIN_PORT");
    }

    /**
     * Grafana and Zipkin both use the port label 'http', so getServiceUrl(Hosts, ...) gives them
     * http URLs.
     */
    public static String getGrafanaUrl(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "grafana", "grafana", "grafana", "http");
    }

    /**
     * Consul is addressed on https port 8500. Inside Nomad it is localhost unless the public IP is
     * asked for; otherwise the first master's public IP is used.
     */
    public static String getConsulUrl(Hosts hosts, boolean returnPublicIP){
        String url =  "https://%s:8500";
        if (isInNomad && !returnPublicIP) {
            return String.format(url, "localhost");
        }
        String ip = hosts.getMasters().get(0).getPublicIp();
        return String.format(url, ip);
    }

    public static String getZipkin(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "zipkin", "zipkin", "zipkin", "http");
    }

    /**
     * Parses the job JSON into a Job with NomadJson, then registers it through runJob.
     */
    public static void runJob(String serverIp, String jobJson) throws IOException, NomadException {
        Job job = NomadJson.readJobSpec(jobJson);
        runJob(serverIp, job);
    }

    /**
     * A service exists if a job id equals serviceName exactly. It also exists if the
     * StatefulServiceUtils partition regex matches a whole job id and its first capture group
     * equals serviceName, so services split into per-partition jobs are found too. The scan stops
     * at the first hit.
     */
    public static boolean isServiceExist(String serverIp, String serviceName) throws IOException, NomadException {
        try(NomadApiClient client = getClient(serverIp)) {
            final Pattern pattern = Pattern.compile(StatefulServiceUtils.getPartitionNameRegex(serviceName));
            boolean exist = false;
            for (JobListStub jobListStub : client.getJobsApi().list().getValue()) {
                if (jobListStub.getId().equals(serviceName)) {
                    exist = true;
                    break;
                } else {
                    // matches() requires the whole job id to fit the pattern, not just a substring
                    // of it.
                    Matcher matcher = pattern.matcher(jobListStub.getId());
                    if (matcher.matches()) {
                        String jobId = matcher.group(1);
                        if (jobId.equals(serviceName)) {
                            exist = true;
                            break;
                        }
                    }
                }
            }
            return exist;
        }
    }

    /**
     * Collects the ids of the service's partition jobs. An exact match for serviceName is added
     * and ends the loop, so any partition ids met before it in the listing stay in the result and
     * later ones are not scanned.
     */
    public static List<String> getServiceJobIds(String serverIp, String serviceName) throws IOException, NomadException {
        try(NomadApiClient client = getClient(serverIp)) {
            List<String> jobIds = new ArrayList<>();
            final Pattern pattern = Pattern.compile(StatefulServiceUtils.getPartitionNameRegex(serviceName));
            for (JobListStub jobListStub : client.getJobsApi().list().getValue()) {
                if (jobListStub.getId().equals(serviceName)) {
                    jobIds.add(jobListStub.getId());
                    break;
                }
                Matcher matcher = pattern.matcher(jobListStub.getId());
                if (matcher.matches()) {
                    String jobId = matcher.group(1);
                    if (jobId.equals(serviceName)) {
                        jobIds.add(jobListStub.getId());
                    }
                }
            }
            return jobIds;
        }
    }

    /**
     * Fetches each matching job in full through getJob, which opens another client per match. With
     * allJobs false, the exit flag set after a partition match ends the loop on the next
     * iteration, but only after that entry's exact-match check has run.
     */
    public static List<Job> getServiceJobs(String serverIp, String serviceName, boolean allJobs) throws IOException, NomadException {
        try(NomadApiClient client = getClient(serverIp)) {
            List<Job> serviceJobs = new ArrayList<>();
            boolean exit = false;
            final Pattern pattern = Pattern.compile(StatefulServiceUtils.getPartitionNameRegex(serviceName));
            for (JobListStub jobListStub : client.getJobsApi().list().getValue()) {
                if (jobListStub.getId().equals(serviceName)) {
                    serviceJobs.add(getJob(serverIp, jobListStub.getId()));
                    break;
                }
                if (exit) {
                    break;
                }
                Matcher matcher = pattern.matcher(jobListStub.getId());
                if (matcher.matches()) {
                    String jobId = matcher.group(1);
                    if (jobId.equals(serviceName)) {
                        serviceJobs.add(getJob(serverIp, jobListStub.getId()));
                        if (!allJobs) {
                            exit = true;
                        }
                    }
                }
            }
            return serviceJobs;
        }
    }

    /**
     * Returns the latest deployment only when it belongs to the job version given by
     * jobModifyIndex. A deployment left from an earlier version of the job, or no deployment at
     * all, yields null.
     */
    private static Deployment getLastDeployment(String serverIp, String jobId, BigInteger jobModifyIndex) throws IOException, NomadException{
        try(NomadApiClient client = getClient(serverIp)){
            Deployment deployment = client.getJobsApi().latestDeployment(jobId).getValue();
            if (deployment != null && deployment.getJobModifyIndex().equals(jobModifyIndex)){
                return deployment;
            }
            else{
                return null;
            }
        }
    }

    /**
     * Healthy means status 'successful' in any letter case and zero unhealthy allocations summed
     * over all task groups. A null deployment counts as not healthy.
     */
    protected static Boolean isHealthy(Deployment deployment){
        if (deployment == null){
            return false;
        }
        else{
            return deployment.getStatus().equalsIgnoreCase("successful") &&
                    deployment.getTaskGroups().values().stream().
                            mapToInt(DeploymentState::getUnhealthyAllocs).sum() == 0;
        }
    }

    /**
     * Reads the job's current JobModifyIndex first, so getLastDeployment only accepts a deployment
     * of this version. Returns null when there is no such deployment or it is not healthy.
     */
    private static Deployment getLastDeploymentIfHealthy(String serverIp, String jobId) throws IOException, NomadException {
        try(NomadApiClient client = getClient(serverIp)){
            Deployment deployment;
            final Job job = client.getJobsApi().info(jobId).getValue();
            deployment = getLastDeployment(serverIp, job.getId(), job.getJobModifyIndex());
            if (deployment != null){
                if (isHealthy(deployment)){
                    return deployment;
                }
            } else { return null;}
            return null;
        }
    }

    /**
     * timeout is compared with System.currentTimeMillis(), so it acts as an absolute deadline in
     * epoch milliseconds, and 0 waits with no limit. The check repeats every 2 seconds. For
     * example, passing currentTimeMillis() + 60000 waits about a minute and then returns null.
     */
    public static Deployment getLastDeploymentIfHealthyWithTimeout(String serverIp, String jobId, long timeout) throws IOException,
            NomadException, InterruptedException {
        while (true){
            Deployment deployment = getLastDeploymentIfHealthy(serverIp, jobId);
            if (deployment != null){
                return deployment;
            } else {
                if (timeout != 0 && timeout <= System.currentTimeMillis()){
                    return null;
                }
                // An interrupt during the sleep propagates as InterruptedException to the caller.
                Thread.sleep(2000);
            }
        }
    }


    /**
     * Returns "ip:port", with no scheme, for the dynamic port labelled _SPACE_PORT on the first
     * running allocation of the task group. With no running allocation in the group, get(0) throws
     * IndexOutOfBoundsException; with no such port on any network, it throws
     * IllegalArgumentException.
     */
    public static String getSpaceUrl(String serverIP, String jobId, String groupId) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIP)) {
            List<AllocationListStub> allocationListStubs = client.getJobsApi().allocations(jobId).getValue();
            List<AllocationListStub> allocationListStubFiltered = allocationListStubs.stream()
                    .filter(allocation -> allocation.getTaskGroup().equals(groupId) && allocation.getClientStatus().equals("running"))
                    .collect(Collectors.toList());
            Allocation allocation = client.getAllocationsApi().info(allocationListStubFiltered.get(0).getId()).getValue();
            // Searches the allocation-wide networks, unlike getServiceUrl, which reads the
            // per-task resources.
            List<NetworkResource> networkResources = allocation.getResources().getNetworks();
            for (NetworkResource networkResource : networkResources) {
                List<Port> dynamicPorts = networkResource.getDynamicPorts();
                List<Port> spacePorts = dynamicPorts.stream()
                        .filter(dynamicPort -> dynamicPort.getLabel().equals("_SPACE_PORT"))
                        .collect(Collectors.toList());
                Port spacePort = spacePorts.isEmpty() ? null : spacePorts.get(0);
                if (spacePort != null) {
                    return networkResource.getIp() + ":" + spacePort.getValue();
                }
            }
            throw new IllegalArgumentException("Space port was not found for Job " + jobId);
        }
    }


    /**
     * Checks only the first job found for the service, reading meta key PU_TYPE for the value
     * 'STATEFUL'. A service with no jobs makes get(0) throw IndexOutOfBoundsException.
     */
    public static boolean isStatefulService(String nomadServerIP, String serviceName) throws IOException, NomadException {
        Job job = getServiceJobs(nomadServerIP, serviceName, false).get(0);
        String puType = job.getMeta().get("PU_TYPE");
        return puType != null && puType.equals("STATEFUL");
    }

    /**
     * Waits until each JobAllocation has exactly getExpectedAllocations() allocations with its
     * task in state 'running'; fewer or more both keep it waiting. Satisfied entries are removed
     * from the caller's list, so that list must be mutable and is empty on normal return.
     */
    public static void assertRunningAllocations(String serverIp, List<JobAllocation> jobsToAssert, long timeout) throws InterruptedException, GSCtlException {
        // Collects the allocations confirmed running in one pass; they are removed only after the
        // pass so the list is never changed while it is being iterated.
        List<JobAllocation> bingo = new ArrayList<>(jobsToAssert.size());
        ProgressTracker progressTracker = new ProgressTracker(timeout, 1000, "Timed out while waiting for all services allocations to run");
        int lastSize = jobsToAssert.size();
        while (!jobsToAssert.isEmpty()) {
            for (JobAllocation jobAllocation : jobsToAssert) {
                // A fresh client is opened per job and pass. A failed lookup is only logged, and
                // the job is checked again on the next pass.
                try (NomadApiClient nomadHandler = getClient(serverIp)) {
                    ServerQueryResponse<List<AllocationListStub>> allocations = nomadHandler.getJobsApi().allocations(jobAllocation.getJobId());
                    if (allocations != null &&
                            allocations.getValue().stream()
                                    .filter(allocationListStub -> allocationListStub.getTaskStates() != null
                                            && allocationListStub.getTaskStates().get(jobAllocation.getTaskId()) != null
                                            && allocationListStub.getTaskStates().get(jobAllocation.getTaskId()).getState().equals("running"))
                                    .count() == jobAllocation.getExpectedAllocations()) {
                        bingo.add(jobAllocation);
                    }
                } catch (IOException | NomadException e) {
                    logger.warn("Caught exception while waiting for " + jobAllocation.getJobId() + " service allocations");
                }
            }
            jobsToAssert.removeAll(bingo);
            bingo.clear();
            // Progress means the list shrank in this pass. For example, 3 jobs with one confirmed
            // gives lastSize 3 against size 2, so true.
            boolean madeProgress = lastSize != jobsToAssert.size();
            lastSize = jobsToAssert.size();
            progressTracker.onIteration(madeProgress);
        }
    }

    /**
     * Waits until every described job is confirmed and removes each one from the caller's mutable
     * list as it is confirmed. One client serves all passes. Each check first aborts on too many
     * failed allocations. A SERVICE job needs its latest deployment to have placed, running and,
     * if checked, healthy allocations equal to the desired total. A BATCH job needs each
     * allocation's last task event to count as running.
     */
    public static void assertRunningAllocations(Console console, String serverIp, List<JobDescription> jobDescriptions,
                                                long timeoutInMilliseconds) throws GSCtlException {
        final ProgressTracker tracker = new ProgressTracker(timeoutInMilliseconds, 1000L, "Timed out while waiting for all services allocations to run");
        try (NomadApiClient client = getClient(serverIp)) {
            while (!jobDescriptions.isEmpty()) {
                for (JobDescription jobDescription : jobDescriptions) {
                    JobsApi api = client.getJobsApi();
                    final String jobId = jobDescription.getJobId();
                    // The failure check runs first on every visit. Any task group whose failed
                    // count exceeds the job's retries aborts the whole wait; for example, retries
                    // 2 and 3 failed allocations in one group throws.
                    JobSummary jobSummary = api.summary(jobId).getValue();
                    if (jobSummary.getSummary().values().stream()
                            .anyMatch(taskGroupSummary -> taskGroupSummary.getFailed() > jobDescription.getRetries())) {
                        throw new GSCtlException("Some job allocations failed");
                    }

                    if (jobDescription.getType().equals(JobDescription.Type.SERVICE) ) {
                        Deployment lastDeployment = api.latestDeployment(jobId).getValue();
                        // A null deployment just skips the job until a later pass.
                        if (lastDeployment == null){
                            // Deployment is not ready yet.
                            continue;
                        }

                        // Both totals add up every task group of the deployment; an empty map
                        // gives 0.
                        long placedTotal = lastDeployment.getTaskGroups().values().stream()
                                .map(DeploymentState::getPlacedAllocs)
                                .reduce(Integer::sum)
                                .orElse(0);
                        long desiredTotal = lastDeployment.getTaskGroups().values().stream()
                                .map(DeploymentState::getDesiredTotal)
                                .reduce(Integer::sum)
                                .orElse(0);

                        if (placedTotal < desiredTotal) {
                            // Waiting to all desired allocations to placed.
                            continue;
                        }

                        // Takes one last event per allocation for the job's task, so the count is
                        // the number of allocations whose latest event is a start or
                        // plugin-healthy event.
                        long runningAllocations = getJobLastEvents(client, jobDescription)
                                .filter(taskEvent -> isRunning(jobDescription, taskEvent))
                                .count();

                        // For example, with desiredTotal 3, exactly 3 allocations must look
                        // running before the job can be removed.
                        if (runningAllocations == desiredTotal) {
                            // When the job declares a health check, the deployment's healthy
                            // allocation count must also reach desiredTotal.
                            if (jobDescription.hasCheck()) {
                                Integer healthyAllocations = lastDeployment.getTaskGroups().values().stream()
                                        .map(DeploymentState::getHealthyAllocs)
                                        .reduce(0, Integer::sum);
                                if (healthyAllocations == desiredTotal) {
                                    // The removal changes the list being iterated. The break below
                                    // leaves the for loop before its iterator is used again, and
                                    // the next pass starts again from the first remaining job.
                                    jobDescriptions.remove(jobDescription);
                                    tracker.onIteration(true);
                                } else {
                                    continue;
                                }

                            } else {
                                jobDescriptions.remove(jobDescription);
                                tracker.onIteration(true);
                            }
                        } else {
                            continue;
                        }
                    } else {
                        // Type is Batch.
                        List<TaskEvent> lastEvents = getJobLastEvents(client, jobDescription).collect(Collectors.toList());
                        boolean allTasksRunningAtLeastOnce = !lastEvents.isEmpty() && lastEvents.stream()
                                .allMatch(taskEvent -> isRunning(jobDescription, taskEvent));
                        if (!allTasksRunningAtLeastOnce) {
                            continue;
                        }
                        jobDescriptions.remove(jobDescription);
                        tracker.onIteration(true);
                    }
                    // Reached only after a removal, because every path that does not remove a job
                    // ends with continue.
                    break;
                }
                // Runs after every pass, including one that ended in a removal already reported
                // with onIteration(true).
                tracker.onIteration(false);
            }
        } catch (IOException | NomadException | InterruptedException e) {
            // I/O, Nomad and interrupt failures all end the wait. The list in the message still
            // holds the jobs not yet confirmed.
            throw new GSCtlException("Failed to assert running allocation of jobs " + jobDescriptions);
        }
    }

    /**
     * 'Started' and 'Plugin became healthy' count as running for any job type, compared ignoring
     * case. For BATCH jobs, an event with exit code 0 counts as well.
     */
    private static boolean isRunning(JobDescription description, TaskEvent taskEvent) {
        return taskEvent.getType().equalsIgnoreCase("Started") || taskEvent.getType().equalsIgnoreCase("Plugin became healthy") ||
                // Batch jobs which exit with code 0 can be either running or dead.
                (description.getType() == JobDescription.Type.BATCH && taskEvent.getExitCode() == 0);
    }

    /**
     * Yields one last event per allocation of the job. Any exception during the lookup yields an
     * empty stream, which the callers treat as nothing running yet.
     */
    private static Stream<TaskEvent> getJobLastEvents(NomadApiClient client, JobDescription jobDescription) {
        try {
            ServerQueryResponse<List<AllocationListStub>> allocations = client.getJobsApi().allocations(jobDescription.getJobId());
            if (allocations == null) {
                return Stream.empty();
            } else {
                return allocations.getValue()
                        .stream()
                        .flatMap(allocationListStub -> getAllocationLastEvents(allocationListStub, jobDescription));
            }
        } catch (Exception e) {
            return Stream.empty();
        }
    }

    /**
     * Skips allocations without task states or without a state for the job's task. Otherwise it
     * yields only the final entry of that task's event list.
     */
    private static Stream<? extends TaskEvent> getAllocationLastEvents(AllocationListStub allocationListStub, JobDescription jobDescription) {
        if (allocationListStub.getTaskStates() == null) {
            return Stream.empty();
        }

        if (allocationListStub.getTaskStates().get(jobDescription.getTaskId()) == null) {
            return Stream.empty();
        }

        List<TaskEvent> taskEvents = allocationListStub.getTaskStates().get(jobDescription.getTaskId()).getEvents();
        if (taskEvents != null && !taskEvents.isEmpty()) {
            TaskEvent lastStartedEvent = taskEvents.get(taskEvents.size() - 1);
            return Stream.of(lastStartedEvent);
        } else {
            return Stream.empty();
        }
    }

    /**
     * Reads the 'publicIP' key from the node's meta; the result is null when the node does not
     * carry that key.
     */
    private static String getNodePublicIp(String nomadIP, String nodeId) throws IOException, NomadException {
        try (NomadApiClient client = getClient(nomadIP)) {
            Node node = client.getNodesApi().info(nodeId).getValue();
            String publicIp = node.getMeta().get("publicIP");
            return publicIp;
        }
    }

    /**
     * Uses https only when the port label itself is 'https' in any case, as for the gsctl-api
     * server. Labels such as 'http' or '_ZEPPELIN_PORT' give http.
     */
    public static String getServiceUrl(Hosts hosts, String jobId, String groupId, String taskId, String portId) throws IOException, NomadException, GSCtlException {
        return getServiceUrl(hosts.getMasters().get(0).getPublicIp(), jobId, groupId, taskId, portId, portId.equalsIgnoreCase("https"));
    }

    public static String getServiceUrl(String nomadIP, String jobId, String groupId, String taskId, String portId, boolean isHttps) throws IOException, NomadException, GSCtlException {
        if (isInNomad) {
            nomadIP = "localhost";
        }
        try (NomadApiClient client = getClient(nomadIP)) {

            List<AllocationListStub> service = client.getJobsApi().allocations(jobId).getValue();

            String nodeId = null;
            String allocationId = null;

            // The first running allocation in the requested task group is used, with status
            // compared ignoring case; all other allocations of the job are ignored.
            for (AllocationListStub allocation : service) {
                if (allocation.getClientStatus().equalsIgnoreCase("running") &&
                        allocation.getTaskGroup().equals(groupId)) {
                    nodeId = allocation.getNodeId();
                    allocationId = allocation.getId();
                    break;
                }
            }
            // No running allocation in the group means there is no node to point at, so the method
            // stops here.
            if (nodeId == null || allocationId == null) {
                throw new GSCtlException("failed to get node id /  allocation id for [jobId = " + jobId + ", groupId = " + groupId + "]");
            }
            String nodeIp = null;
            List<NodeListStub> nodes = client.getNodesApi().list().getValue();
            // The node's Address is only needed inside Nomad, where it becomes the URL host.
            for (NodeListStub node : nodes) {
                if (node.getId().equals(nodeId)) {
                    nodeIp = node.getAddress();
                }
            }

            int servicePort = -1;
            Allocation allocation = client.getAllocationsApi().info(allocationId).getValue();
            Map<String, Resources> taskResourcesMap = allocation.getTaskResources();
            // The port lookup is per task: taskId must name a task of the allocation, and only the
            // first network of that task's resources is searched.
            Resources resources = taskResourcesMap.get(taskId);
            NetworkResource networkResource = resources.getNetworks().get(0);

            // Reserved ports are searched before dynamic ones, and the first port whose label
            // equals portId wins. If neither list holds the label, servicePort stays -1 and that
            // value goes into the URL.
            List<Port> reservedPorts = networkResource.getReservedPorts();
            if (reservedPorts != null) {
                for (Port reservedPort : reservedPorts) {
                    if (reservedPort.getLabel().equals(portId)) {
                        servicePort = reservedPort.getValue();
                        break;
                    }
                }
            }
            if (servicePort == -1) {
                List<Port> dynamicPorts = networkResource.getDynamicPorts();
                if (dynamicPorts != null) {
                    for (Port reservedPort : dynamicPorts) {
                        if (reservedPort.getLabel().equals(portId)) {
                            servicePort = reservedPort.getValue();
                            break;
                        }
                    }
                }
            }

            String address;
            if (isInNomad) {
                address = nodeIp;
            } else {
                // Outside Nomad the CLI needs the node's public IP, so a node without the publicIP
                // meta key is an error.
                String publicIp = getNodePublicIp(nomadIP, nodeId);
                if (publicIp == null) {
                    throw new GSCtlException("failed find public ip for node " + nodeId);
                }
                address = publicIp;
            }
            return (isHttps ? "https" : "http") + "://" + address + ":" + servicePort;
        }
    }

    /**
     * Stops every job found for the service, including all partition jobs. Passing true to
     * deregister also purges each job, so it no longer shows in job listings.
     */
    public static void stopServiceJobs(String serverIp, String serviceName) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIp)) {
            List<String> jobIds = getServiceJobIds(serverIp, serviceName);
            for (String jobId : jobIds) {
                logger.info("Stopping Job [" + jobId + "]");
                client.getJobsApi().deregister(jobId, true);
            }
        }
    }

    /**
     * Deregisters and purges the jobs in list order. An exception on one id ends the loop, so
     * later ids are not deregistered.
     */
    public static void stopJobs(String serverIp, List<String> jobIds) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIp)) {
            for (String jobId : jobIds) {
                logger.info("Stopping Job [" + jobId + "]");
                client.getJobsApi().deregister(jobId, true);
            }
        }
    }

    /**
     * Matches each node's registered Address against the private IP and returns the first match's
     * id, or null when no node has that address.
     */
    public static String getNodeId(String serverIp, String nodePrivateIp) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIp)) {
            ServerQueryResponse<List<NodeListStub>> response = client.getNodesApi().list();
            String nodeId = null;
            for (NodeListStub nodeListStub : response.getValue()) {
                if (nodeListStub.getAddress().equals(nodePrivateIp)) {
                    nodeId = nodeListStub.getId();
                    break;
                }
            }
            return nodeId;
        }
    }

    /**
     * Turns drain mode on, so Nomad moves the node's allocations to other nodes.
     */
    public static void drainNode(String serverIp, String nodeId) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIp)) {
            client.getNodesApi().toggleDrain(nodeId, true);
        }
    }

    private static String getNomadUrl(String serverIp) {
        return getNomadUrl(serverIp, false);
    }

    /**
     * Nomad's HTTP API is reached over https on port 4646, on localhost inside Nomad unless the
     * caller asks for the public address.
     */
    private static String getNomadUrl(String serverIp, boolean returnPublicIP) {
        String url = "https://%s:4646";
        if (isInNomad && !returnPublicIP) {
            return String.format(url, "localhost");
        } else {
            return String.format(url, serverIp);
        }
    }

    /**
     * Counts running tasks, not allocations. For example, one allocation with two running tasks
     * and another with one gives 3; allocations without task states add nothing.
     */
    public static int getRunningTasksCount(String serverIp, String nodeId) throws IOException, NomadException {
        try(NomadApiClient client = getClient(serverIp)){
            int running = 0;
            List<AllocationListStub> allocationList = client.getNodesApi().allocations(nodeId).getValue();
            for (AllocationListStub allocation : allocationList) {
                if (allocation.getTaskStates() == null) {
                    continue;
                }
                for (Map.Entry<String, TaskState> taskState : allocation.getTaskStates().entrySet()) {
                    if (taskState.getValue().getState().equals("running")) {
                        running++;
                    }
                }
            }
            return running;
        }
    }

    /**
     * Masters are searched before workers; an unknown private IP gives null.
     */
    private static String getPublicIp(Hosts hosts, String privateIp) {

        for (GSInstance master : hosts.getMasters()) {
            if (master.getPrivateIp().equals(privateIp)) {
                return master.getPublicIp();
            }
        }
        for (GSInstance worker : hosts.getWorkers()) {
            if (worker.getPrivateIp().equals(privateIp)) {
                return worker.getPublicIp();
            }
        }
        return null;
    }

    /**
     * Dry-runs the job with Nomad's plan endpoint, with diff turned off. It rejects the job when
     * any task group failed placement, so calling it before runJob stops a job that Nomad cannot
     * place.
     */
    public static void checkJobPlan(String serverIp, Job job) throws IOException, NomadException, GSCtlException {
        try (NomadApiClient client = getClient(serverIp)) {
            ServerResponse<JobPlanResponse> response = client.getJobsApi().plan(job, false);
            Map<String, AllocationMetric> allocationMetricMap = response.getValue().getFailedTgAllocs();
            if (allocationMetricMap != null && !allocationMetricMap.isEmpty()) {
                throw new GSCtlException("Aborting request, couldn't find placement for [" +
                        job.getId() + "]. Please check for missing resources (e.g. memory)."
                );
            }
        }
    }

    /**
     * register creates the job or replaces an existing job with the same id, which is why
     * updateJob simply delegates here.
     */
    public static void runJob(String serverIp, Job job) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIp)) {
            client.getJobsApi().register(job);
        }
    }

    public static Job getJob(String serverIp, String jobId) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIp)) {
            return client.getJobsApi().info(jobId).getValue();
        }
    }

    public static void updateJob(String serverIp, Job job) throws IOException, NomadException {
        runJob(serverIp, job);
    }

    /**
     * Keeps jobs whose status is 'running', except the one named gsctl-api, and fetches each in
     * full with one extra request per job. The hosts-based client addresses the first master.
     */
    public static List<Job> getRunningServices(Hosts hosts) throws IOException, NomadException {
        NomadApiClient client = NomadUtils.getClient(hosts);
        try {
            List<JobListStub> jobs = client.getJobsApi().list().getValue();
            List<Job> result = new ArrayList<>();
            for (JobListStub job : jobs) {
                if (job.getStatus().equalsIgnoreCase("running") &&
                        !job.getName().equalsIgnoreCase("gsctl-api")
                ) {
                    result.add(client.getJobsApi().info(job.getId()).getValue());
                }
            }
            return result;
        } finally {
            // Closed explicitly in finally, to the same effect as try-with-resources elsewhere.
            client.close();
        }
    }

    /**
     * Keeps batch jobs whose status is 'dead', meaning no longer running, each fetched in full.
     */
    public static List<Job> getFinishedBatchServices(String serverIp) throws IOException, NomadException {
        try (NomadApiClient client = getClient(serverIp)) {
            List<JobListStub> jobs = client.getJobsApi().list().getValue();
            List<Job> result = new ArrayList<>();
            for (JobListStub job : jobs) {
                if (job.getStatus().equalsIgnoreCase("dead") &&
                        job.getType().equalsIgnoreCase("batch")) {
                    result.add(client.getJobsApi().info(job.getId()).getValue());
                }
            }
            return result;
        }
    }

    /**
     * Calls Nomad's ACL bootstrap and wraps the resulting token's secret id, accessor id and name.
     * The ACLToken has the shape that getRootToken reads back from the token file.
     */
    public static ACLToken bootstrap(Hosts hosts) throws IOException, NomadException{
        try (NomadApiClient client = NomadUtils.getClient(hosts)) {
            AclToken token = client.getAclTokensApi().bootstrap().getValue();
            return new ACLToken(token.getSecretId(), token.getAccessorId(), token.getName());
        }
    }

    /**
     * Token order: TokenHolder first. Inside Nomad, a missing holder token throws
     * IllegalArgumentException. Outside Nomad, the secret id is read from the JSON token file, and
     * a file that cannot be read is ignored. The result is null when neither source gives a token.
     */
    public static String getRootToken(){
        String tokenFromHolder = TokenHolder.getToken();
        if (isInNomad || tokenFromHolder != null) {
            if (tokenFromHolder != null) {
                return tokenFromHolder;
            } else {
                throw new IllegalArgumentException("Could not detect token");
            }
        } else {
            File tokenFile = GSCtlUtils.getNomadTokenFile().toFile();
            if (tokenFile.exists()) {
                try {
                    return objectMapper.readValue(tokenFile, ACLToken.class).getSecretId();
                } catch (IOException ignored) {}
            }
        }
        return null;
    }

    /**
     * Upserts the ACL policy named 'anonymous', which Nomad applies to requests sent without a
     * token. policy is the rule text.
     */
    public static void createAnonymousPolicy(Hosts hosts, String policy) throws IOException, NomadException {
        AclPolicy aclPolicy = new AclPolicy()
                .setDescription("Minimal policy, created initially for csi-plugin")
                .setName("anonymous")
                .setRules(policy);
        try (NomadApiClient client = getClient(hosts)) {
            client.getAclPoliciesApi().upsert(aclPolicy);
        }
    }

    /**
     * The gsctl-api task 'server' exposes a port labelled 'https', and that label is also what
     * makes the URL https.
     */
    public static String getGsctlServerUrl(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "gsctl-api", "server", "server", "https");
    }

    /**
     * Forces https directly instead of deriving it from the port label.
     */
    public static String getGsctlServerUrl(String nomadIP) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(nomadIP, "gsctl-api", "server", "server", "https", true);
    }

    /**
     * With partitionId, reads the 'script' task of the first group of that partition's job.
     * Without it, takes the most common memory and the most common CPU across all the service's
     * jobs, each chosen separately. Returns the pair as (memoryMb, cpu).
     */
    public static Pair<Integer, Integer> getResources(String serverIp, String serviceName, String partitionId) throws IOException, NomadException {

        if (partitionId != null) {
            // Integer.valueOf throws NumberFormatException for a partitionId that is not numeric.
            Job job = getJob(serverIp, StatefulServiceUtils.getJobIdFromPartitionId(serviceName, Integer.valueOf(partitionId)));
            TaskGroup group = job.getTaskGroups().get(0);
            if (group != null){
                List<Task> tasks = group.getTasks();
                if (tasks != null) {
                    for (Task t : tasks) {
                        if (t.getName().equals("script")) {
                            return new Pair<>(t.getResources().getMemoryMb(), t.getResources().getCpu());
                        }
                    }
                }
            }
            throw new IllegalArgumentException("Failed to load resources for Service [" + serviceName + "]");
        } else {
            Map<Integer, Integer> freqCPU = new HashMap<>();
            Map<Integer, Integer> freqMemory = new HashMap<>();
            for (Job job : getServiceJobs(serverIp, serviceName, true)) {
                TaskGroup group = job.getTaskGroups().get(0);
                if (group != null) {
                    List<Task> tasks = group.getTasks();
                    if (tasks != null) {
                        for (Task t : tasks) {
                            if (t.getName().equals("script")) {
                                // merge counts how often each value occurs: the first occurrence
                                // stores 1 and each repeat adds 1.
                                freqCPU.merge(t.getResources().getCpu(), 1, Integer::sum);
                                freqMemory.merge(t.getResources().getMemoryMb(), 1, Integer::sum);
                            }
                        }
                    }
                }
            }
            // For example, memory values 512, 512 and 1024 give 512. With no script task found,
            // the maps are empty and Collections.max throws NoSuchElementException. On a tie, the
            // value met first in HashMap order is kept.
            Integer memory = Collections.max(freqMemory.entrySet(), Map.Entry.comparingByValue()).getKey();
            Integer cpu = Collections.max(freqCPU.entrySet(), Map.Entry.comparingByValue()).getKey();
            return new Pair<>(memory, cpu);
        }
    }

    /**
     * Asks Nomad on localhost for the token's own details, and success means the token is
     * accepted. A 404 is logged as a token that was not found; every error returns false instead
     * of throwing.
     */
    public static boolean validateToken(String token) {
        try (NomadApiClient client = NomadUtils.getClient("localhost", token)) {
            client.getAclTokensApi().self().getValue();
            return true;
        } catch (ErrorResponseException e) {
            if (e.getServerErrorCode() == 404) {
                logger.warn("Authentication failed. Token not found", e);
            } else {
                logger.warn("Authentication failed. " + e.toString(), e);
            }
        } catch (Exception e) {
            logger.warn("Failed to authenticate", e);
        }
        return false;
    }

}
