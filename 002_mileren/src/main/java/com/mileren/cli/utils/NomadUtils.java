/*
 * Wraps the Nomad Java SDK for the command-line tool. Most methods build a short-lived client for
 * port 4646 on a public IP or on the first master in Hosts, make one or a few API calls, and close
 * the client. A service URL is resolved in four steps: find a running allocation of the job's task
 * group, map its node id to the node's private address, read the labelled reserved port from the
 * allocation, and swap the private address for a public one through Hosts. The two waiting methods
 * loop until they succeed or ProgressTracker.onIteration throws, since their loops have no other
 * exit.
 */
package com.mileren.cli.utils;

import com.mileren.aws.GSInstance;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.JobAllocation;
import com.mileren.cli.model.ProgressTracker;
import com.hashicorp.nomad.apimodel.Allocation;
import com.hashicorp.nomad.apimodel.AllocationListStub;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.JobListStub;
import com.hashicorp.nomad.apimodel.JobSummary;
import com.hashicorp.nomad.apimodel.NetworkResource;
import com.hashicorp.nomad.apimodel.NodeListStub;
import com.hashicorp.nomad.apimodel.Port;
import com.hashicorp.nomad.apimodel.Resources;
import com.hashicorp.nomad.apimodel.TaskGroupSummary;
import com.hashicorp.nomad.apimodel.TaskState;
import com.hashicorp.nomad.javasdk.EvaluationResponse;
import com.hashicorp.nomad.javasdk.JobsApi;
import com.hashicorp.nomad.javasdk.NomadApiClient;
import com.hashicorp.nomad.javasdk.NomadApiConfiguration;
import com.hashicorp.nomad.javasdk.NomadException;
import com.hashicorp.nomad.javasdk.NomadJson;
import com.hashicorp.nomad.javasdk.ServerQueryResponse;
import com.hashicorp.nomad.javasdk.WaitStrategy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NomadUtils {
    final public static Logger logger = LoggerFactory.getLogger(NomadUtils.class.getName());

    /**
     * Blocks until a jobs list call against publicIp succeeds. Any Throwable counts as a failed
     * round and leads to another try. The loop leaves only through the break after a successful
     * call, so stopping at the timeout is left to progressTracker, whose GSCtlException then
     * propagates to the caller.
     */
    public static void awaitNomadServer(String publicIp, long timeout) throws InterruptedException, GSCtlException {
        ProgressTracker progressTracker = new ProgressTracker(timeout, 1000, "Nomad UI: http://" + publicIp + ":4646/ is unreachable");
        while (true) {
            try {
                NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                        .setAddress(getNomadUrl(publicIp)).build();
                // The client is closed whether or not the list call throws.
                try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
                    JobsApi jobsApi = nomadHandler.getJobsApi();
                    jobsApi.list();
                }
                break;
            } catch (Throwable t) {
                progressTracker.onIteration(false);
            }
        }
    }


    /**
     * Uses only the first master, so Hosts must hold at least one master.
     */
    public static String getNomadServerUrl(Hosts hosts) {
        return "http://" + hosts.getMasters().get(0).getPublicIp() + ":" + 4646;
    }

    /**
     * The job id, task group, task and port label are handed as they stand to getServiceUrl, which
     * looks the address up live in Nomad. The same holds for the Zeppelin, Grafana and Zipkin
     * lookups below.
     */
    public static String getManagerUrl(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "manager", "1", "script", "_REST_PORT");
    }

    public static String getZeppelinUrl(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "zeppelin", "zeppelin", "script", "_ZEPPELIN_PORT");
    }

    public static String getGrafanaUrl(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "grafana", "grafana", "grafana", "http");
    }

    /**
     * Unlike the service lookups, this asks Nomad nothing and assumes Consul listens on port 8500
     * of the first master.
     */
    public static String getConsulUrl(Hosts hosts) {
        String ip = hosts.getMasters().get(0).getPublicIp();
        return "http://" + ip + ":8500";
    }

    public static String getZipkin(Hosts hosts) throws NomadException, IOException, GSCtlException {
        return getServiceUrl(hosts, "zipkin", "zipkin", "zipkin", "http");
    }

    /**
     * Parses the file as a JSON job spec and registers it through the Job overload further down.
     */
    public static void runJob(String publicIp, Path jobFilePath) throws IOException, NomadException {
        Job job = getJobFromJsonPath(jobFilePath);
        runJob(publicIp, job);
    }

    public static void runJob(String publicIp, String jobJson) throws IOException, NomadException {
        Job job = NomadJson.readJobSpec(jobJson);
        runJob(publicIp, job);
    }

    /**
     * Returns true only when a listed job's id matches exactly and its status is "running",
     * ignoring case. A job that exists but is pending or dead gives false.
     */
    public static boolean jobExist(String publicIp, String id) throws IOException, NomadException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(getNomadUrl(publicIp)).build();
        boolean result = false;
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
            for (JobListStub s : nomadHandler.getJobsApi().list().getValue()) {
                if (s.getId().equals(id) && s.getStatus().equalsIgnoreCase("running")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Polls until every entry has exactly its expected number of allocations whose task (by the
     * entry's task id) is in state "running". Finished entries are removed from jobsToAssert
     * itself, so the caller's list is emptied and must be modifiable. A round counts as progress
     * when the list shrank. For example, with three pending entries and one satisfied, lastSize
     * goes from 3 to 2 and madeProgress is true.
     */
    public static void assertRunningAllocations(String publicIp, List<JobAllocation> jobsToAssert, long timeout) throws InterruptedException, GSCtlException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(getNomadUrl(publicIp)).build();

        // Satisfied entries are collected here and removed only after the for-each. Removing them
        // inside the loop would change the list while it is being iterated.
        List<JobAllocation> bingo = new ArrayList<>(jobsToAssert.size());
        ProgressTracker progressTracker = new ProgressTracker(timeout, 1000, "Timed out while waiting for all services allocations to run");
        int lastSize = jobsToAssert.size();
        while (!jobsToAssert.isEmpty()) {
            for (JobAllocation jobAllocation : jobsToAssert) {
                // A new client is opened for every pending job in every round.
                try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
                    ServerQueryResponse<List<AllocationListStub>> zeppelinRequest = nomadHandler.getJobsApi().allocations(jobAllocation.getJobId());
                    if (zeppelinRequest != null &&
                            zeppelinRequest.getValue().stream()
                                    .filter(allocationListStub -> {
                                        // Allocations with no task states, or none for this task
                                        // id, count as not running. An exact count match is
                                        // required, so more running allocations than expected also
                                        // leaves the entry pending.
                                        if (allocationListStub.getTaskStates() != null) {
                                            if (allocationListStub.getTaskStates().get(jobAllocation.getTaskId()) != null) {
                                                return allocationListStub.getTaskStates().get(jobAllocation.getTaskId()).getState().equals("running");
                                            }
                                        }
                                        return false;
                                    })
                                    .count() == jobAllocation.getExpectedAllocations()) {
                        bingo.add(jobAllocation);
                    }
                } catch (IOException | NomadException e) {
                    logger.warn("Caught exception while waiting for " + jobAllocation.getJobId() + " service allocations");
                }
            }
            jobsToAssert.removeAll(bingo);
            bingo.clear();
            boolean madeProgress = lastSize != jobsToAssert.size();
            lastSize = jobsToAssert.size();
            progressTracker.onIteration(madeProgress);
        }
    }

    /**
     * Waits up to 45 seconds for the evaluation to finish. It then sums queued, starting and
     * running from the first task-group summary the job summary map yields. For example, queued 1,
     * starting 0 and running 2 give 3. SDK failures, and an empty summary map, are both reported
     * as GSCtlException.
     */
    public static int getExpectedAllocationCount(String publicIp, String jobId, EvaluationResponse evaluationResponse) throws GSCtlException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(getNomadUrl(publicIp)).build();
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
            nomadHandler.getEvaluationsApi().pollForCompletion(evaluationResponse, WaitStrategy.waitForMilliseconds(45000));
            Optional<TaskGroupSummary> taskGroupSummary = ((JobSummary) nomadHandler.getJobsApi().summary(jobId).getValue()).getSummary().values().stream().findFirst();
            if (taskGroupSummary.isPresent()) {
                return taskGroupSummary.get().getQueued() + taskGroupSummary.get().getStarting() + taskGroupSummary.get().getRunning();
            } else {
                throw new GSCtlException("Couldn't get expected allocation count");
            }
        } catch (IOException | NomadException e) {
            throw new GSCtlException("Couldn't get expected allocation count", e);
        }
    }

    /**
     * Resolves a service's address from Nomad's live state. It takes the first allocation of jobId
     * whose client status is "running" (ignoring case) and whose task group equals groupId. It
     * finds that allocation's node address and the reserved port labelled portId for taskId, then
     * maps the node's private address to a public one via Hosts. It fails with GSCtlException when
     * no such allocation exists or the address matches no known host.
     */
    public static String getServiceUrl(Hosts hosts, String jobId, String groupId, String taskId, String portId) throws IOException, NomadException, GSCtlException {
        String nomadUrl = getNomadServerUrl(hosts);
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(nomadUrl)
                .build();
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
            String nodeId = null;
            String allocationId = null;
            List<AllocationListStub> jobs = nomadHandler.getJobsApi().allocations(jobId).getValue();
            for (AllocationListStub j : jobs) {
                if (j.getClientStatus().equalsIgnoreCase("running") && j.getTaskGroup().equals(groupId)) {
                    nodeId = j.getNodeId();
                    allocationId = j.getId();
                    break;
                }
            }
            if (nodeId != null && allocationId != null) {
                String nodeUrl = null;
                // If the node id is not in the list, nodeUrl stays null. No host's private IP
                // equals null, so getPublicIp returns null and the exception below is thrown.
                List<NodeListStub> ns = nomadHandler.getNodesApi().list().getValue();
                for (NodeListStub nodeListStub : ns) {
                    if (nodeListStub.getId().equals(nodeId)) {
                        nodeUrl = nodeListStub.getAddress();
                    }
                }
                // Stays -1 when no reserved port on the first network carries the label portId.
                int port = -1;
                Allocation allocation = nomadHandler.getAllocationsApi().info(allocationId).getValue();
                // Task resources are keyed by task name, and only the first network of that task
                // is consulted.
                Resources resources = allocation.getTaskResources().get(taskId);
                NetworkResource networkResource = resources.getNetworks().get(0);
                List<Port> ports = networkResource.getReservedPorts();
                for (Port p : ports) {
                    if (p.getLabel().equals(portId)) {
                        port = p.getValue();
                    }
                }
                String publicHost = getPublicIp(hosts, nodeUrl);
                if (publicHost != null) {
                    return "http://" + publicHost + ":" + port;
                } else {
                    throw new GSCtlException("failed find public ip for node " + nodeId);
                }
            } else {
                throw new GSCtlException("failed to get node id /  allocation id for [jobId = " + jobId + ", groupId = " + groupId + "]");
            }
        }
    }


    public static void stopJob(String publicIp, String jobId) throws IOException, NomadException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(getNomadUrl(publicIp))
                .build();
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
            nomadHandler.getJobsApi().deregister(jobId);
        }
    }

    /**
     * The client is closed before the scan because the node list is already held in memory. The
     * result is the id of the first node whose address equals nodePrivateIp, or null when none
     * does.
     */
    public static String getNodeId(String publicIp, String nodePrivateIp) throws IOException, NomadException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(getNomadUrl(publicIp))
                .build();
        ServerQueryResponse<List<NodeListStub>> response;
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
            response = nomadHandler.getNodesApi().list();
        }

        String nodeId = null;
        for (NodeListStub nodeListStub : response.getValue()) {
            if (nodeListStub.getAddress().equals(nodePrivateIp)) {
                nodeId = nodeListStub.getId();
                break;
            }

        }
        return nodeId;
    }


    /**
     * Passes true, so this turns draining on for the node.
     */
    public static void drainNode(String publicIp, String nodeId) throws IOException, NomadException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder().setAddress(getNomadUrl(publicIp))
                .build();
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
            nomadHandler.getNodesApi().toggleDrain(nodeId, true);
        }
    }

    private static String getNomadUrl(String publicIp) {
        return "http://" + publicIp + ":4646";
    }

    /**
     * Counts every task in state "running" across all allocations on the node. For example, one
     * allocation with three tasks, two of them running, adds 2. The client is closed explicitly at
     * the end rather than by try-with-resources.
     */
    public static int getRunningTasksCount(String publicIp, String nodeId) throws IOException, NomadException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder().setAddress(getNomadUrl(publicIp))
                .build();
        NomadApiClient nomadHandler = new NomadApiClient(config);
        int runningTasksCount = 0;
        List<AllocationListStub> allocationList = nomadHandler.getNodesApi().allocations(nodeId).getValue();
        for (AllocationListStub allocation : allocationList) {
            // Allocations that have not reported task states yet add nothing.
            if (allocation.getTaskStates() == null) {
                continue;
            }
            for (Map.Entry<String, TaskState> taskState : allocation.getTaskStates().entrySet()) {
                if (taskState.getValue().getState().equals("running")) {
                    runningTasksCount++;
                }
            }

        }
        nomadHandler.close();
        return runningTasksCount;
    }

    /**
     * Looks up masters before workers and returns the first public IP whose private IP equals
     * inUrl, or null when no host matches.
     */
    private static String getPublicIp(Hosts hosts, String inUrl) {
        for (GSInstance master : hosts.getMasters()) {
            if (master.getPrivateIp().equals(inUrl)) {
                return master.getPublicIp();
            }

        }
        for (GSInstance worker : hosts.getWorkers()) {
            if (worker.getPrivateIp().equals(inUrl)) {
                return worker.getPublicIp();
            }
        }
        return null;
    }

    /**
     * The other two runJob overloads parse their input and end here, where the job is registered
     * with the server.
     */
    public static void runJob(String publicIp, Job job) throws IOException, NomadException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(getNomadUrl(publicIp))
                .build();
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {
            nomadHandler.getJobsApi().register(job);
        }
    }

    private static Job getJobFromJsonPath(Path jobFilePath) throws IOException {
        StringBuilder contentBuilder = new StringBuilder();
        // Lines are appended with no separator, so line breaks are dropped before the JSON is
        // parsed.
        Files.readAllLines(jobFilePath, StandardCharsets.UTF_8).forEach(contentBuilder::append);
        String jsonString = contentBuilder.toString();
        return NomadJson.readJobSpec(jsonString);
    }

    /**
     * Takes a full server URL rather than an IP. It makes one extra info call per running job to
     * return full Job specs instead of list stubs.
     */
    public static List<Job> getRunningServices(String url) throws IOException, NomadException {
        NomadApiConfiguration config = new NomadApiConfiguration.Builder()
                .setAddress(url).build();
        try (NomadApiClient nomadHandler = new NomadApiClient(config)) {

            List<JobListStub> jobsStubs = nomadHandler.getJobsApi().list().getValue();

            List<Job> jobs = new ArrayList<>();
            for (JobListStub jobStub : jobsStubs) {
                if (jobStub.getStatus().equalsIgnoreCase("running")) {
                    jobs.add(nomadHandler.getJobsApi().info(jobStub.getId()).getValue());
                }
            }
            return jobs;
        }
    }
}
