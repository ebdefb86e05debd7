/*
 * Models an on-premise cluster component whose machines are fixed host lists grouped into master
 * and worker profiles. The setup methods turn each profile's hosts into GSInstance entries, merge
 * them with the entries already in the hosts file, and write the result back. The two validators
 * check the groups, the pem key file, the user name and the component name. validateInput also
 * checks master count, hosts and profile-name uniqueness. addNode and removeNode edit both the
 * cluster YAML and the hosts data, and removeNode drains and uninstalls the matched workers before
 * persisting. The cloud-only hooks (resources, inbound rules, volumes, undo) do nothing or return
 * empty collections.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.output.Console;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.cli.utils.onprem.OnPremUtils;
import com.mileren.gsctl.server.service.TokenHolder;

import io.vavr.Predicates;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Gives the type id Jackson uses when reading or writing this subtype of ClusterComponent.
 */
@JsonTypeName("OnPremise")
public class OnPrem extends ClusterComponent {

    /**
     * Each group starts with the one empty profile made by OnPremMachineGroup's no-arg
     * constructor, so both groups are non-null until a setter or deserialization replaces them.
     */
    private OnPremMachineGroup masters = new OnPremMachineGroup();
    private OnPremMachineGroup workers = new OnPremMachineGroup();

    /**
     * Working state for removeNode only, kept out of JSON: removeNode recreates it on each call,
     * and resolveInstancesToRemove fills it with requested IPs that match a worker profile host.
     */
    @JsonIgnore
    private List<String> onPremInstancesIpsToRemove;
    /**
     * Requested IPs that matched no worker profile host; removeNode prints them as a warning and
     * then clears the list.
     */
    @JsonIgnore
    private List<String> onPremNotFound;


    public OnPremMachineGroup getMasters() {
        return masters;
    }

    public void setMasters(OnPremMachineGroup masters) {
        this.masters = masters;
    }

    public OnPremMachineGroup getWorkers() {
        return workers;
    }

    public void setWorkers(OnPremMachineGroup workers) {
        this.workers = workers;
    }

    @Override
    public void setupResources(Console console) {

    }

    /**
     * Returns an empty list without reading or writing the hosts file when the master profiles
     * hold no hosts. Otherwise it builds instances from the master profiles and appends the
     * masters already in the hosts file after them. For example, 2 profile hosts and 1 stored
     * master return 3 instances, and those 3 are saved.
     */
    @Override
    public List<GSInstance> setupMasterInstances(Console console) throws GSCtlException, IOException {
        if (getMastersCount() == 0) return Collections.emptyList();

        // Opens the provisioning step; setupWorkerInstances only sets a sub-task and begins no
        // step of its own.
        console.beginStep("Provision On-prem machines", "Managers nodes");

        List<GSInstance> instances = new ArrayList<>(createOnPremInstances(masters));

        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        // The hosts file must already exist and parse as Hosts, or readValue throws IOException
        // before anything is written.
        Hosts hosts = objectMapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);
        Path hostsFilePath = GSCtlUtils.getHostsFile();

        if (hosts.getMasters() != null && !hosts.getMasters().isEmpty())
            instances.addAll(hosts.getMasters());

        hosts.setMasters(instances);
        GSCtlUtils.persistChanges(hosts, hostsFilePath, objectMapper);
        return instances;

    }

    /**
     * Mirrors setupMasterInstances for the worker group. The file is re-read here, so masters
     * saved by an earlier master setup are kept when this rewrites it with the merged worker list.
     */
    @Override
    public List<GSInstance> setupWorkerInstances(Console console) throws GSCtlException, IOException {
        if (getWorkersCount() == 0) return Collections.emptyList();

        console.setSubTask("Workers nodes");

        final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        final Hosts hosts = objectMapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);
        final Path hostsFilePath = GSCtlUtils.getHostsFile();

        List<GSInstance> instances = new ArrayList<>(createOnPremInstances(workers));

        if (hosts.getWorkers() != null && !hosts.getWorkers().isEmpty())
            instances.addAll(hosts.getWorkers());

        hosts.setWorkers(instances);
        GSCtlUtils.persistChanges(hosts, hostsFilePath, objectMapper);
        return instances;
    }

    /**
     * Checks only structure and key settings, not hosts or counts. The groups must be non-null, a
     * key name must be set, the pem file resolved from the key name and component name must exist,
     * and the user name and name must be set. Each failure is logged to the console and thrown as
     * IllegalArgumentException.
     */
    @Override
    public void basicValidate(Console console) {
        OnPremMachineGroup masters = getMasters();
        if (masters == null) {
            console.error("Masters must be set");
            throw new IllegalArgumentException("Masters must be set");
        }
        OnPremMachineGroup workers = getWorkers();
        if (workers == null) {
            console.error("Workers must be set");
            throw new IllegalArgumentException("Workers must be set");
        }

        if (GSCtlUtils.paramIsSet(getKeyName())) {
            Path pemFilePath = GSCtlUtils.getKeyFile(getKeyName(), getName());
            if (!pemFilePath.toFile().exists()) {
                console.error("Could not find pem file at " + pemFilePath.toAbsolutePath());
                throw new IllegalArgumentException("Could not find pem file at " + pemFilePath.toAbsolutePath());
            }

            if (GSCtlUtils.requiredParamIsNotSet(getUserName())) {
                console.error("Wrong user name provided.");
                throw new IllegalArgumentException("Wrong user name provided.");

            }

            if (GSCtlUtils.paramIsNotSet(getName())) {
                console.error("Wrong name provided.");
                throw new IllegalArgumentException("Wrong name provided.");
            }
        } else {
            console.error("Wrong key name provided. please provide the name of the pem file");
            throw new IllegalArgumentException("Wrong key name provided. please provide the name of the pem file");

        }
    }

    /**
     * Adds three checks to the key checks in basicValidate: a cap on master hosts, validation of
     * all profile hosts, and unique profile names. The master cap is checked before the key name,
     * so it fails first when both are wrong.
     */
    @Override
    public void validateInput(Console console) throws IllegalArgumentException {

        OnPremMachineGroup masters = getMasters();
        if (masters == null) {
            console.error("Masters must be set");
            throw new IllegalArgumentException("Masters must be set");
        }

        // Total hosts across all master profiles; for example, two profiles with 2 hosts each give
        // 4, which fails the cap below.
        int mastersCount =
                masters
                        .getProfiles()
                        .stream()
                        .mapToInt(e -> e.getHosts().size())
                        .sum();

        if (mastersCount > 3) {
            console.error("Masters count cannot be more than 3");
            throw new IllegalArgumentException("Masters count cannot be more than 3");
        }

        if (GSCtlUtils.paramIsSet(getKeyName())) {
            Path pemFilePath = GSCtlUtils.getKeyFile(getKeyName(), getName());
            if (!pemFilePath.toFile().exists()) {
                console.error("Could not find pem file at " + pemFilePath.toAbsolutePath());
                throw new IllegalArgumentException("Could not find pem file at " + pemFilePath.toAbsolutePath());
            }

            if (GSCtlUtils.paramIsNotSet(getUserName())) {
                console.error("Wrong user name provided.");
                throw new IllegalArgumentException("Wrong user name provided.");

            }

            if (GSCtlUtils.paramIsNotSet(getName())) {
                console.error("Wrong name provided.");
                throw new IllegalArgumentException("Wrong name provided.");
            }

            //check if hosts defined in the cluster.yaml are valid
            List<String> profileHosts = new ArrayList<>();
            getWorkers().getProfiles().forEach(profile -> {
                profileHosts.addAll(profile.getHosts());
            });

            getMasters().getProfiles().forEach(profile -> {
                profileHosts.addAll(profile.getHosts());
            });

            // Worker hosts come first in the list, then master hosts; what counts as valid is
            // decided by GSCtlUtils.validateHosts.
            GSCtlUtils.validateHosts(profileHosts);


            //check for profiles name duplication
            List<String> profileNames = new ArrayList<>();
            profileNames.addAll(getWorkers().getProfiles().stream().map(OnPremMachineProfile::getName).collect(Collectors.toList()));
            profileNames.addAll(getMasters().getProfiles().stream().map(OnPremMachineProfile::getName).collect(Collectors.toList()));

            // Groups the names by equality and counts the names that occur more than once, so [a,
            // b, a] gives 1. A worker and a master profile sharing a name also count. Matching is
            // case-sensitive here, so "A" and "a" both pass, while addNode matches names ignoring
            // case.
            long profileNamesDuplications = profileNames.stream()
                    .collect(Collectors.groupingBy(Function.identity()))
                    .entrySet().stream()
                    .filter(entry -> entry.getValue().size() > 1)
                    .map(Map.Entry::getKey)
                    .count();

            if (profileNamesDuplications > 0) {
                throw new IllegalArgumentException("Duplicate profile names are not allowed ");
            }

        } else {
            console.error("Wrong key name provided. please provide the name of the pem file");
            throw new IllegalArgumentException("Wrong key name provided. please provide the name of the pem file");

        }
    }

    /**
     * Reads the cluster YAML and hosts files and resolves the pem file without dynamic resources.
     * It then asks OnPremUtils for this component's running machines and uninstalls them. Neither
     * file is modified, and a null machine list means nothing is uninstalled.
     */
    @Override
    public void destroy(Console console) throws IOException, GSCtlException {

        Path clusterFilePath = GSCtlUtils.getClusterFile();

        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        ClusterYaml clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);
        Hosts hosts = objectMapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);

        Path pemFile = GSCtlUtils.resolvePemFileLocation(getName(), null, clusterYaml);

        console.beginStep("Destroying component " + getName(), "");


        io.vavr.collection.List<NomadMachine> onPremInstanceIpsToTerminate = OnPremUtils.getRunningMachines(this, hosts, pemFile);

        if (onPremInstanceIpsToTerminate != null) {
            console.setSubTask("terminating " + onPremInstanceIpsToTerminate.size() + " instances");

            OnPremUtils.uninstallClusterMachines(onPremInstanceIpsToTerminate, console);
        }
    }

    @Override
    public void undoAddNode(Console console, List<GSInstance> createdInstances) {

    }

    /**
     * Adds worker nodes at given IPs to one worker profile, then saves both data files only after
     * every check and createInstances have succeeded. Master profiles are never chosen here.
     */
    @Override
    public List<GSInstance> addNode(Console console, List<String> ips, String machineProfileName, int count) throws IOException, GSCtlException {
        OnPremMachineProfile machineProfile = null;
        ClusterYaml clusterYaml = GsctlDataHelper.getClusterYaml();
        Hosts hosts = GsctlDataHelper.getHosts();

        // Replaces the stored component with this object, so later edits to this object's profiles
        // are what updateClusterYaml writes.
        clusterYaml.removeClusterComponent(getName());
        clusterYaml.addClusterComponent(this);

        // first verify the amount of machine the user wants to add
        if (count > 1) {
            throw new GSCtlException("On-premise does not support count parameter");
        }

        // Check if the user specified the IP addresses of the nodes to add
        if (ips == null || ips.isEmpty())
            throw new GSCtlException("No ip address provided");

        // Check if the user specified a machine profile to apply on the new node
        if (GSCtlUtils.paramIsNotSet(machineProfileName)) {
            // With no profile name, the first worker profile is used; an empty profile list throws
            // IndexOutOfBoundsException here.
            machineProfile = getWorkers().getProfiles().get(0);
        } else {
            // Takes the first worker profile whose name matches ignoring case.
            for (OnPremMachineProfile profile : getWorkers().getProfiles()) {
                if (profile.getName().equalsIgnoreCase(machineProfileName)) {
                    machineProfile = profile;
                    break;
                }
            }
        }
        // Reachable only when a name was given, since the unnamed branch either assigns a profile
        // or throws.
        if (machineProfile == null)
            throw new GSCtlException("Could not find " + machineProfileName + " machine profile");


        // at this point we can assume we have all the variables needed in order to create the machine.
        console.beginStep("Getting On-premise machine", "");

        List<GSInstance> instances = OnPremUtils.createInstances(this, ips, machineProfile);

        // add new instance ips to cluster.yaml machine profile nodes list
        machineProfile.getHosts().addAll(ips);
        // add instances to hosts.yaml
        hosts.getWorkers().addAll(instances);

        // update all data
        GsctlDataHelper.updateClusterYaml(clusterYaml);
        GsctlDataHelper.updateHosts(hosts);

        return instances;
    }


    /**
     * Removes worker nodes by IP. It drains each matched worker in parallel, uninstalls them,
     * strips the IPs from every profile and saves both data files. It returns the removed worker
     * instances, or an empty list when nothing matched.
     */
    @Override
    public List<GSInstance> removeNode(Console console, List<String> privateIps, List<String> publicIps, String machineProfileName, int count) throws GSCtlException {

        if (count > 1)
            throw new GSCtlException("Hybrid aws and on-premise mode is currently unsupported, count parameter is for aws cluster.");
        // One of the two lists may be null; the paramIsSet checks below skip it.
        if (publicIps == null && privateIps == null)
            throw new GSCtlException("No IP provided in order to remove an ON-premise node");


        onPremInstancesIpsToRemove = new ArrayList<>();
        onPremNotFound = new ArrayList<>();
        ClusterYaml clusterYaml = GsctlDataHelper.getClusterYaml();
        ClusterDynamicResources clusterDynamicResources = GsctlDataHelper.getClusterDynamicResources();
        Hosts hosts = GsctlDataHelper.getHosts();

        // Makes this object the stored component, so the profile host filtering further down is
        // what updateClusterYaml writes.
        clusterYaml.removeClusterComponent(getName());
        clusterYaml.addClusterComponent(this);

        if (GSCtlUtils.paramIsSet(publicIps))
            resolveInstancesToRemove(publicIps);

        if (GSCtlUtils.paramIsSet(privateIps))
            resolveInstancesToRemove(privateIps);

        if (!onPremNotFound.isEmpty()) {
            // Printed to standard output, not through the console.
            System.out.println(" [WARNING] could not find instances based on these ips [" + String.join(",", onPremNotFound) + "]");
            onPremNotFound.clear();
        }

        List<GSInstance> toRemoveFromHostsFile = new ArrayList<>();
        // When nothing matched, no node is drained and neither file is written.
        if (onPremInstancesIpsToRemove.size() > 0) {
            // Master ids in the hosts file are compared with the matched IPs; any overlap aborts
            // before any drain starts.
            List<String> onPremMastersInstances = hosts
                    .getMasters()
                    .stream()
                    .map(GSInstance::getId)
                    .filter(onPremInstancesIpsToRemove::contains)
                    .collect(Collectors.toList());
            if (onPremMastersInstances.size() > 0)
                throw new GSCtlException("Can not remove master instances [" + onPremMastersInstances + "]");

            // Drain calls go to the public IP of the first master in the hosts file; an empty
            // master list throws here.
            String nomadServerIP = hosts.getMasters().get(0).getPublicIp();
            // Workers are selected by public IP. A matched IP that is no worker's public IP is
            // still stripped from the profiles further down, but it is never drained or
            // uninstalled.
            Stream<GSInstance> workersStream =
                    hosts
                            .getWorkers()
                            .stream()
                            .filter(e -> onPremInstancesIpsToRemove.contains(e.getPublicIp()));

            // The token is read once on this thread and set inside each parallel task. Because the
            // calling thread may run some of these tasks itself, and each task's finally releases
            // the token, the token is set again after forEach returns.
            String token = TokenHolder.getToken();
            workersStream.parallel().forEach(gsInstance -> {
                TokenHolder.setToken(token);
                try {
                    //drain instance, we don't want to submit new tasks to the machine which is being removed
                    String nodeId = NomadUtils.getNodeId(nomadServerIP, gsInstance.getPrivateIp());
                    NomadUtils.drainNode(nomadServerIP, nodeId);

                    // Times out after 60 s with no change in the running-task count and sleeps 1 s
                    // between unchanged polls. For counts 3, 3, 2, 0: the first 3 differs from the
                    // starting 0 and counts as progress, the second 3 sleeps, 2 is progress, and 0
                    // ends the loop. A first poll of 0 also ends the loop, after a single sleep.
                    ProgressTracker tracker = new ProgressTracker(
                            60000,
                            1000,
                            "timed out while trying to drain instance " + gsInstance.getId());
                    boolean finished = false;
                    int runningTasks = 0;

                    while (!finished) {
                        int tasksCount = NomadUtils.getRunningTasksCount(nomadServerIP, nodeId);

                        boolean progressed = runningTasks != tasksCount;
                        runningTasks = tasksCount;
                        finished = tasksCount == 0;
                        tracker.onIteration(progressed);
                    }
                } catch (Exception e) {
                    System.out.println(" [WARNING] failed while trying to drain instance " + gsInstance.getId() + ", cause: " + e.getMessage());
                } finally {
                    TokenHolder.release();
                }
            });

            TokenHolder.setToken(token);

            // Unlike destroy, this resolves the pem file with the loaded dynamic resources.
            Path pemFile = GSCtlUtils.resolvePemFileLocation(getName(), clusterDynamicResources, clusterYaml);
            List<NomadMachine> onPremMachinesToTerminate = new ArrayList<>();
            // Each worker selected by public IP is both queued for removal from the hosts list and
            // wrapped as a CLIENT-mode machine, using this component's user name and pem file.
            for (GSInstance worker : hosts.getWorkers()) {
                if (onPremInstancesIpsToRemove.contains(worker.getPublicIp())) {
                    toRemoveFromHostsFile.add(worker);
                    onPremMachinesToTerminate.add(new NomadMachine(NomadMachine.Mode.CLIENT,
                            null,
                            worker,
                            this.getUserName(),
                            pemFile, null));
                }
            }

            // Runs only after the parallel forEach has returned, so every drain attempt has
            // finished or failed by this point.
            OnPremUtils.uninstallClusterMachines(io.vavr.collection.List.ofAll(onPremMachinesToTerminate), console);

            //remove the removed instances from profiles
            List<OnPremMachineProfile> onPremProfileList = Stream.concat(getWorkers().getProfiles().stream(), getMasters().getProfiles().stream())
                    .collect(Collectors.toList());

            for (OnPremMachineProfile profile : onPremProfileList) {
                profile.setHosts(profile.getHosts().stream().filter(Predicates.not(onPremInstancesIpsToRemove::contains)).collect(Collectors.toList()));
            }

            //update machine lists
            hosts.getWorkers().removeAll(toRemoveFromHostsFile);
            GsctlDataHelper.updateHosts(hosts);
            GsctlDataHelper.updateClusterYaml(clusterYaml);
        }

        // Empty when no IP matched; otherwise holds the worker entries taken out of the hosts
        // list.
        return toRemoveFromHostsFile;
    }


    /**
     * Counts hosts, not profiles; for example, profiles with 1 and 2 hosts give 3. A result of 0
     * makes setupMasterInstances skip all work.
     */
    @Override
    public int getMastersCount() {
        return getMasters().getProfiles().stream()
                .mapToInt(profile -> profile.getHosts().size())
                .sum();
    }

    @Override
    public int getWorkersCount() {
        return getWorkers().getProfiles().stream()
                .mapToInt(profile -> profile.getHosts().size())
                .sum();
    }


    /**
     * Worker profile names come first, then master names; duplicates are kept.
     */
    @Override
    public List<String> getProfileNames() {

        List<String> result = new ArrayList<>();

        List<String> workersName = getWorkers().getProfiles().stream().map(MachineProfile::getName).collect(Collectors.toList());
        List<String> mastersName = getMasters().getProfiles().stream().map(MachineProfile::getName).collect(Collectors.toList());
        result.addAll(workersName);
        result.addAll(mastersName);
        return result;
    }

    @Override
    public void addInboundRules(List<String> publicIps) {

    }

    @Override
    public void removeInboundRules(List<String> privateIps) {

    }

    /**
     * Copies into the backup whatever component clusterYaml holds under this name; the cast throws
     * ClassCastException if that component is not an OnPrem.
     */
    @Override
    public void prepareBackup(ClusterYaml clusterYaml, ClusterYaml clusterYamlBackup, ClusterDynamicResources clusterDynamicResources) {
        OnPrem backupComponent = (OnPrem) clusterYaml.getClusterComponent(getName());
        clusterYamlBackup.addClusterComponent(backupComponent);
    }

    /**
     * On-prem components have no volumes, so this and the two volume-job builders below return
     * immutable empty collections.
     */
    @Override
    public List<? extends Volume> getVolumesList() {
        return Collections.emptyList();
    }

    @Override
    public Map<JobDescription, String> constructVolumesJobsConfigMap() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> constructVolumeHCLs() {
        return Collections.emptyMap();
    }

   /*---------------------------------------------------------------------*
    | private methods                                                     |
    *---------------------------------------------------------------------*/

    private void resolveInstancesToRemove(List<String> Ips) {
        // Only worker profile hosts are candidates, so a master host IP is always reported as not
        // found. The not-found filter checks the list built up over all calls, so an IP matched by
        // the public-IP pass is not reported in the private-IP pass.
        List<String> onPremHosts = new ArrayList<>();
        getWorkers().getProfiles().forEach(profile -> {
            onPremHosts.addAll(profile.getHosts());
        });

        onPremInstancesIpsToRemove.addAll(
                onPremHosts.stream()
                        .filter(Ips::contains)
                        .collect(Collectors.toList())
        );
        onPremNotFound.addAll(
                Ips.stream()
                        .filter(Predicates.not(onPremInstancesIpsToRemove::contains))
                        .collect(Collectors.toList()));
    }


    /**
     * Concatenates the instances made for each profile, in profile order.
     */
    private List<GSInstance> createOnPremInstances(OnPremMachineGroup onPremMachineGroup) {

        List<GSInstance> instances = new ArrayList<>();

        for (OnPremMachineProfile profile : onPremMachineGroup.getProfiles()) {
            instances.addAll(OnPremUtils.createInstances(this, profile));
        }

        return instances;
    }

}
