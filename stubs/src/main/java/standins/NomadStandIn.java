// Stand-in for a Nomad server and its one client, this machine: ACL tokens and policies, jobs
// (register, read, list, plan, summary, deregister), the allocations of each task group (placed
// on this machine and reported running; the tasks are not executed, but a service instance's
// allocation answers its readiness probe, GET /probes/ready on its _SPACE_PORT, while it runs),
// deployments, evaluations, the node and its drain, and the client log endpoint (empty logs, as no
// task runs).
package standins;

import com.hashicorp.nomad.apimodel.AclPolicy;
import com.hashicorp.nomad.apimodel.AclToken;
import com.hashicorp.nomad.apimodel.Allocation;
import com.hashicorp.nomad.apimodel.AllocationListStub;
import com.hashicorp.nomad.apimodel.AllocationMetric;
import com.hashicorp.nomad.apimodel.Deployment;
import com.hashicorp.nomad.apimodel.DeploymentState;
import com.hashicorp.nomad.apimodel.Evaluation;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.JobListStub;
import com.hashicorp.nomad.apimodel.JobPlanResponse;
import com.hashicorp.nomad.apimodel.JobRegisterResponse;
import com.hashicorp.nomad.apimodel.JobSummary;
import com.hashicorp.nomad.apimodel.NetworkResource;
import com.hashicorp.nomad.apimodel.Node;
import com.hashicorp.nomad.apimodel.NodeListStub;
import com.hashicorp.nomad.apimodel.Port;
import com.hashicorp.nomad.apimodel.Resources;
import com.hashicorp.nomad.apimodel.Task;
import com.hashicorp.nomad.apimodel.TaskEvent;
import com.hashicorp.nomad.apimodel.TaskGroup;
import com.hashicorp.nomad.apimodel.TaskGroupSummary;
import com.hashicorp.nomad.apimodel.TaskState;
import com.hashicorp.nomad.javasdk.NomadJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Unlike a Nomad server, all state lives in memory for this process only, and scheduling happens
 * inside the request under one lock: a job's allocations exist as soon as register returns, and
 * its evaluation is already complete.
 */
public class NomadStandIn extends HttpsStandIn {
    private final Map<String, AclToken> tokens = new HashMap<>();
    private final Map<String, AclPolicy> policies = new HashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, Allocation> allocations = new LinkedHashMap<>();
    private final Map<String, Evaluation> evaluations = new HashMap<>();
    private final Map<String, HttpServer> probes = new HashMap<>();
    private final Node node;
    private boolean bootstrapped;
    private long index = 1;
    private int nextPort = 20000;

    /** The one node is this machine, with the given meta (publicIP, componentName, profileName). */
    public NomadStandIn(Map<String, String> nodeMeta) {
        Map<String, String> meta = new HashMap<>(nodeMeta);
        meta.putIfAbsent("publicIP", "127.0.0.1");
        node = new Node().setId(UUID.randomUUID().toString()).setName("localhost").setDatacenter("dc1")
                .setHttpAddr("127.0.0.1:4646").setTlsEnabled(true).setMeta(meta).setStatus("ready")
                .setSchedulingEligibility("eligible").setDrain(false);
    }

    @Override
    protected void extraHeaders(HttpExchange exchange) {
        // One counter serves as every index; requests carrying index and wait parameters are
        // answered at once, not held as Nomad's blocking queries are.
        exchange.getResponseHeaders().set("X-Nomad-Index", String.valueOf(index));
        exchange.getResponseHeaders().set("X-Nomad-KnownLeader", "true");
        exchange.getResponseHeaders().set("X-Nomad-LastContact", "0");
    }

    @Override
    protected synchronized Reply handle(Call call) throws Exception {
        String[] p = call.path.replaceFirst("^/v1/", "").split("/");
        boolean read = call.method.equals("GET");
        if (call.path.equals("/v1/status/leader"))
            return json("127.0.0.1:4647");
        if (call.path.equals("/v1/acl/bootstrap"))
            return bootstrap();
        // Policies are stored but never applied, unlike in Nomad: before bootstrap requests need
        // no token, and after it any known secret ID reaches every endpoint.
        AclToken token = tokens.get(call.header("X-Nomad-Token"));
        if (call.path.equals("/v1/acl/token/self"))
            return token == null ? Reply.error(403, "ACL token not found") : json(token);
        if (bootstrapped && token == null)
            return Reply.error(403, "Permission denied");
        switch (p[0]) {
            case "acl":
                if (p.length == 3 && p[1].equals("policy") && !read) {
                    AclPolicy policy = NomadJson.deserialize(call.body, AclPolicy.class);
                    policies.put(p[2], policy.setName(p[2]));
                    index++;
                    return Reply.json("");
                }
                break;
            case "jobs":
                if (!read)
                    return register(NomadJson.readJobSpec(call.body));
                String prefix = call.query.getOrDefault("prefix", "");
                return json(jobs.values().stream().filter(job -> job.getId().startsWith(prefix)).map(this::stub).collect(Collectors.toList()));
            case "job":
                return job(call, p);
            case "evaluation":
                return evaluations.containsKey(p[1]) ? json(evaluations.get(p[1])) : Reply.error(404, "eval not found");
            case "allocation":
                return allocations.containsKey(p[1]) ? json(allocations.get(p[1])) : Reply.error(404, "alloc not found");
            case "nodes":
                return json(Collections.singletonList(new NodeListStub().setId(node.getId()).setName(node.getName())
                        .setAddress("127.0.0.1").setDatacenter("dc1").setStatus(node.getStatus()).setDrain(node.getDrain())
                        .setSchedulingEligibility(node.getSchedulingEligibility())));
            case "node":
                if (!node.getId().equals(p[1]))
                    return Reply.error(404, "node not found");
                if (p.length == 2)
                    return json(node);
                if (p[2].equals("allocations"))
                    return json(allocations.values().stream().filter(a -> a.getNodeId().equals(node.getId())).map(this::stub).collect(Collectors.toList()));
                if (p[2].equals("drain") && !read)
                    return drain(!"false".equals(call.query.get("enable")));
                break;
            case "client":
                if (call.path.startsWith("/v1/client/fs/logs/"))
                    return allocations.containsKey(p[4]) ? new Reply(200, "", "text/plain") : Reply.error(404, "unknown allocation");
                break;
        }
        return Reply.error(404, "Invalid URL " + call.path);
    }

    private Reply job(Call call, String[] p) throws Exception {
        Job job = jobs.get(p[1]);
        if (p.length == 2 && !call.method.equals("GET") && !call.method.equals("DELETE"))
            return register(NomadJson.readJobSpec(call.body));
        if (p.length == 3 && p[2].equals("plan"))
            return plan(NomadJson.readJobSpec(call.body));
        if (p.length == 3 && p[2].equals("allocations"))
            return json(allocationsOf(p[1]).stream().map(this::stub).collect(Collectors.toList()));
        if (job == null)
            return Reply.error(404, "job not found");
        if (p.length == 2 && call.method.equals("DELETE"))
            return deregister(job, "true".equals(call.query.get("purge")));
        if (p.length == 2)
            return json(job);
        switch (p[2]) {
            case "summary":
                Map<String, TaskGroupSummary> summary = new LinkedHashMap<>();
                for (TaskGroup group : job.getTaskGroups()) {
                    long running = allocationsOf(job.getId()).stream().filter(a -> a.getTaskGroup().equals(group.getName())
                            && a.getClientStatus().equals("running")).count();
                    summary.put(group.getName(), new TaskGroupSummary().setRunning((int) running).setQueued(0).setStarting(0)
                            .setComplete(0).setFailed(0).setLost(0));
                }
                return json(new JobSummary().setJobId(job.getId()).setSummary(summary));
            case "deployment":
                Map<String, DeploymentState> states = new LinkedHashMap<>();
                for (TaskGroup group : job.getTaskGroups()) {
                    int placed = (int) allocationsOf(job.getId()).stream().filter(a -> a.getTaskGroup().equals(group.getName())).count();
                    // The deployment is built anew on each read, always successful, and every
                    // placed allocation is counted healthy, as no health check runs.
                    states.put(group.getName(), new DeploymentState().setDesiredTotal(count(group)).setPlacedAllocs(placed)
                            .setHealthyAllocs(placed).setUnhealthyAllocs(0));
                }
                return json(new Deployment().setId(job.getId() + "-" + job.getVersion()).setJobId(job.getId())
                        .setJobVersion(job.getVersion()).setJobModifyIndex(job.getJobModifyIndex()).setJobCreateIndex(job.getCreateIndex())
                        .setStatus("successful").setTaskGroups(states));
        }
        return Reply.error(404, "Invalid URL " + call.path);
    }

    private Reply bootstrap() throws Exception {
        if (bootstrapped)
            return Reply.error(400, "ACL bootstrap already done");
        bootstrapped = true;
        AclToken token = new AclToken().setAccessorId(UUID.randomUUID().toString()).setSecretId(UUID.randomUUID().toString())
                .setName("Bootstrap Token").setType("management").setGlobal(true).setCreateIndex(BigIntegerOf(++index));
        tokens.put(token.getSecretId(), token);
        return json(token);
    }

    private Reply register(Job job) throws Exception {
        Job previous = jobs.get(job.getId());
        // The version rises on every register of the same ID, and all old allocations are dropped
        // and replaced at once, with no rolling update as Nomad would do.
        job.setVersion(previous == null ? java.math.BigInteger.ZERO : previous.getVersion().add(java.math.BigInteger.ONE));
        job.setStatus("running").setStop(false).setCreateIndex(BigIntegerOf(++index)).setModifyIndex(BigIntegerOf(index))
                .setJobModifyIndex(BigIntegerOf(index));
        if (job.getType() == null)
            job.setType("service");
        jobs.put(job.getId(), job);
        allocationsOf(job.getId()).forEach(this::stopProbe);
        allocations.values().removeIf(a -> a.getJobId().equals(job.getId()));
        for (TaskGroup group : job.getTaskGroups())
            for (int i = 0; i < count(group); i++)
                place(job, group, i);
        Evaluation evaluation = evaluation(job);
        return json(new JobRegisterResponse().setEvalId(evaluation.getId()).setEvalCreateIndex(BigIntegerOf(index))
                .setJobModifyIndex(BigIntegerOf(index)));
    }

    private int count(TaskGroup group) {
        return group.getCount() == null ? 1 : group.getCount();
    }

    /** Places one allocation of the group on this machine, with its reserved and newly picked dynamic ports. */
    private void place(Job job, TaskGroup group, int i) {
        Map<String, Resources> taskResources = new LinkedHashMap<>();
        Map<String, TaskState> taskStates = new LinkedHashMap<>();
        List<NetworkResource> networks = group.getNetworks() != null ? group.getNetworks() : new ArrayList<>();
        for (Task task : group.getTasks()) {
            List<NetworkResource> taskNetworks = task.getResources() != null && task.getResources().getNetworks() != null
                    ? task.getResources().getNetworks() : networks;
            List<NetworkResource> placed = new ArrayList<>();
            for (NetworkResource network : taskNetworks) {
                List<Port> dynamic = new ArrayList<>();
                if (network.getDynamicPorts() != null)
                    for (Port port : network.getDynamicPorts())
                        dynamic.add(new Port().setLabel(port.getLabel()).setValue(nextPort++));
                placed.add(new NetworkResource().setIp("127.0.0.1").setReservedPorts(network.getReservedPorts()).setDynamicPorts(dynamic));
            }
            if (placed.isEmpty())
                placed.add(new NetworkResource().setIp("127.0.0.1"));
            Resources resources = task.getResources() == null ? new Resources() : task.getResources();
            taskResources.put(task.getName(), new Resources().setCpu(resources.getCpu()).setMemoryMb(resources.getMemoryMb()).setNetworks(placed));
            taskStates.put(task.getName(), new TaskState().setState("running").setFailed(false)
                    .setEvents(new ArrayList<>(Collections.singletonList(new TaskEvent().setType("Started")))));
        }
        Resources total = new Resources().setCpu(0).setMemoryMb(0).setNetworks(new ArrayList<>());
        for (Resources resources : taskResources.values()) {
            total.setCpu(total.getCpu() + (resources.getCpu() == null ? 0 : resources.getCpu()));
            total.setMemoryMb(total.getMemoryMb() + (resources.getMemoryMb() == null ? 0 : resources.getMemoryMb()));
            total.getNetworks().addAll(resources.getNetworks());
        }
        String id = UUID.randomUUID().toString();
        int spacePort = port(total, "_SPACE_PORT");
        // Only for a job with PU_NAME in its meta and a port labelled _SPACE_PORT does a listener
        // stand in for the task, so that a readiness poll succeeds.
        if (job.getMeta() != null && job.getMeta().containsKey("PU_NAME") && spacePort > 0)
            probe(id, spacePort);
        // CreateTime comes from System.nanoTime, whose origin is arbitrary, not from nanoseconds
        // since the Unix epoch as Nomad reports it.
        allocations.put(id, new Allocation().setResources(total).setId(id).setName(job.getId() + "." + group.getName() + "[" + i + "]")
                .setJobId(job.getId()).setJob(job).setTaskGroup(group.getName()).setNodeId(node.getId()).setNodeName(node.getName())
                .setTaskResources(taskResources).setTaskStates(taskStates).setDesiredStatus("run").setClientStatus("running")
                .setCreateIndex(BigIntegerOf(++index)).setModifyIndex(BigIntegerOf(index)).setCreateTime(System.nanoTime()));
    }

    /** While the allocation runs, a service instance's readiness probe answers on its space port. */
    private void probe(String allocationId, int port) {
        try {
            HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            probe.createContext("/probes/ready", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            probe.start();
            probes.put(allocationId, probe);
        } catch (IOException e) {
            System.err.println("No readiness probe on port " + port + ": " + e);
        }
    }

    private void stopProbe(Allocation allocation) {
        HttpServer probe = probes.remove(allocation.getId());
        if (probe != null)
            probe.stop(0);
    }

    private Evaluation evaluation(Job job) {
        Evaluation evaluation = new Evaluation().setId(UUID.randomUUID().toString()).setJobId(job.getId()).setStatus("complete")
                .setType(job.getType()).setTriggeredBy("job-register").setCreateIndex(BigIntegerOf(index)).setModifyIndex(BigIntegerOf(index));
        evaluations.put(evaluation.getId(), evaluation);
        return evaluation;
    }

    /** Fails the groups whose allocations would not fit in this machine's memory. */
    private Reply plan(Job job) throws Exception {
        // Nomad's plan dry-runs the scheduler and returns a diff; here only memory is checked,
        // each group's task memory times its count against this machine's total physical memory,
        // ignoring CPU and other allocations.
        long freeMb = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);
        Map<String, AllocationMetric> failed = new LinkedHashMap<>();
        for (TaskGroup group : job.getTaskGroups()) {
            long memory = 0;
            for (Task task : group.getTasks())
                memory += task.getResources() == null || task.getResources().getMemoryMb() == null ? 0 : task.getResources().getMemoryMb();
            if (memory * count(group) > freeMb)
                failed.put(group.getName(), new AllocationMetric().setNodesEvaluated(1).setNodesExhausted(1)
                        .setDimensionExhausted(Collections.singletonMap("memory", 1)));
        }
        return json(new JobPlanResponse().setJobModifyIndex(BigIntegerOf(index)).setFailedTgAllocs(failed.isEmpty() ? null : failed));
    }

    private Reply deregister(Job job, boolean purge) throws Exception {
        index++;
        if (purge) {
            jobs.remove(job.getId());
            allocationsOf(job.getId()).forEach(this::stopProbe);
            allocations.values().removeIf(a -> a.getJobId().equals(job.getId()));
        } else {
            job.setStatus("dead").setStop(true);
            allocationsOf(job.getId()).forEach(this::complete);
        }
        Evaluation evaluation = evaluation(job);
        return json(new JobRegisterResponse().setEvalId(evaluation.getId()).setEvalCreateIndex(BigIntegerOf(index)).setJobModifyIndex(BigIntegerOf(index)));
    }

    private Reply drain(boolean enable) throws Exception {
        // Nomad's drain takes a drain spec in the body and migrates allocations; this reads only
        // the enable query parameter and marks this node's allocations complete in place, and
        // drain stays on until a call with enable=false.
        node.setDrain(enable).setSchedulingEligibility(enable ? "ineligible" : "eligible");
        if (enable)
            allocations.values().stream().filter(a -> a.getNodeId().equals(node.getId())).forEach(this::complete);
        index++;
        return Reply.json("{}");
    }

    private void complete(Allocation allocation) {
        stopProbe(allocation);
        allocation.setDesiredStatus("stop").setClientStatus("complete");
        allocation.getTaskStates().values().forEach(state -> state.setState("dead").getEvents().add(new TaskEvent().setType("Killed")));
    }

    private List<Allocation> allocationsOf(String jobId) {
        return allocations.values().stream().filter(a -> a.getJobId().equals(jobId)).collect(Collectors.toList());
    }

    private AllocationListStub stub(Allocation a) {
        return new AllocationListStub().setId(a.getId()).setName(a.getName()).setJobId(a.getJobId()).setTaskGroup(a.getTaskGroup())
                .setNodeId(a.getNodeId()).setNodeName(a.getNodeName()).setDesiredStatus(a.getDesiredStatus())
                .setClientStatus(a.getClientStatus()).setTaskStates(a.getTaskStates()).setCreateIndex(a.getCreateIndex())
                .setModifyIndex(a.getModifyIndex()).setCreateTime(a.getCreateTime());
    }

    private JobListStub stub(Job job) {
        return new JobListStub().setId(job.getId()).setName(job.getName()).setType(job.getType()).setStatus(job.getStatus())
                .setStop(job.getStop()).setDatacenters(job.getDatacenters()).setCreateIndex(job.getCreateIndex())
                .setModifyIndex(job.getModifyIndex()).setJobModifyIndex(job.getJobModifyIndex());
    }

    /** The running jobs' services on this machine: name, port and meta, for the Consul stand-in. */
    public synchronized List<Map<String, Object>> services() {
        List<Map<String, Object>> services = new ArrayList<>();
        for (Allocation allocation : allocations.values()) {
            if (!allocation.getClientStatus().equals("running"))
                continue;
            TaskGroup group = allocation.getJob().getTaskGroups().stream().filter(g -> g.getName().equals(allocation.getTaskGroup())).findFirst().get();
            for (Task task : group.getTasks()) {
                if (task.getServices() == null)
                    continue;
                for (com.hashicorp.nomad.apimodel.Service service : task.getServices()) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("ServiceName", service.getName());
                    entry.put("ServiceAddress", "127.0.0.1");
                    entry.put("ServicePort", port(allocation.getTaskResources().get(task.getName()), service.getPortLabel()));
                    entry.put("ServiceMeta", service.getMeta() == null ? new HashMap<>() : service.getMeta());
                    entry.put("ServiceTags", service.getTags() == null ? new ArrayList<>() : service.getTags());
                    entry.put("Node", node.getName());
                    entry.put("Address", "127.0.0.1");
                    services.add(entry);
                }
            }
        }
        return services;
    }

    private static int port(Resources resources, String label) {
        for (NetworkResource network : resources.getNetworks())
            for (List<Port> ports : new List[]{network.getReservedPorts(), network.getDynamicPorts()})
                if (ports != null)
                    for (Port port : ports)
                        if (port.getLabel().equals(label))
                            return port.getValue();
        return 0;
    }

    private static java.math.BigInteger BigIntegerOf(long value) {
        return java.math.BigInteger.valueOf(value);
    }

    private static Reply json(Object value) {
        return Reply.json(NomadJson.serialize(value));
    }
}
