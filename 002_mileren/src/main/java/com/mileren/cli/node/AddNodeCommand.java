/*
 * Adds worker machines to one named component of a cluster whose state is kept in files under the
 * working directory, then installs software on them. validate checks that the tool directory,
 * hosts file, cluster file and dynamic resources file exist, parses them and drops requested IPs
 * the hosts file already knows. execute then has the component add the machines, re-reads the
 * files, opens inbound rules on every other component for the new private IPs, and installs each
 * new machine as a client. A shutdown hook covering these steps restores the saved file snapshots
 * and undoes the add if the process is stopped.
 */
package com.mileren.cli.node;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.aws.GSInstance;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.NomadMachine;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.GSCtlUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.mileren.cli.CliCommand;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import static com.mileren.cli.model.NomadMachine.Mode.CLIENT;
import static com.mileren.cli.utils.GSCtlUtils.getClusterFile;
import static com.mileren.cli.utils.GSCtlUtils.getExistingPublicIps;
import static com.mileren.cli.utils.GSCtlUtils.getGsctlDir;
import static com.mileren.cli.utils.GSCtlUtils.getHostsFile;
import static com.mileren.cli.utils.GSCtlUtils.validateHosts;
import static io.vavr.Predicates.not;

@Command(name = "add",  header = "Add a new worker node to cluster")
public class AddNodeCommand extends CliCommand {

    /**
     * Requested IPs; validate removes any already present in the hosts file, and the rest are
     * passed to the component's addNode.
     */
    @Option(names = "--ip",  description = "IP of node to add to a profile")
    private List<String> ips;

    @Option(names = "--profile", description = "Name of worker machine profile to increase it's nodes. " +
            "By default uses the first worker profile of AWS/On-premise based on cluster mode in the provided cluster yaml")
    private String machineProfileName;

    @Option(names = "--count",  description = "Amount of AWS worker nodes to add to profile. " +
            "Not applicable for On-premise cluster", defaultValue = "1")

    private int count;
    @Parameters(index = "0",  description = "Name of the component to append to")
    private String componentName;

    private Path workDir;
    private ClusterDynamicResources dynamicResources;
    private ClusterYaml clusterYaml;
    /**
     * Second, separately parsed copy of the cluster file taken before any change; it holds its own
     * objects rather than sharing clusterYaml's, and undoChanges writes it back.
     */
    private ClusterYaml clusterYamlBeforeChanges;

    private Hosts hosts;
    private Hosts hostsBeforeChanges;

    private ObjectMapper objectMapper;

    public AddNodeCommand()
    {
    }

    /**
     * Sets the fields picocli would otherwise fill, for callers that build the command directly;
     * count is taken as given, without the option default of 1.
     */
    public AddNodeCommand(List<String> ips, String machineProfileName, int count, String componentName) {
        this.ips = ips;
        this.machineProfileName = machineProfileName;
        this.count = count;
        this.componentName = componentName;
    }

    /**
     * Starts as an empty list so that, if a signal arrives before addNode returns, undoChanges
     * passes an empty list rather than null to undoAddNode.
     */
    private List<GSInstance> instances = new ArrayList<>();

    private ClusterComponent componentToBeAppended;

    @Override
    public void execute() throws Exception {
        String user;

        try(Console console = new ConsoleBuilder("Add node").build()){
            // Single thread handed to installOnHosts; shutdownNow in the finally block stops it,
            // interrupting any running task, whether or not installation succeeded.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Thread hook;
            try {
                console.beginStep("Validating", "");
                workDir = Paths.get("");
                validate(console);

                // roll back the added nodes and restored files if the process is interrupted
                hook = new Thread(() -> undoChanges(console));
                // Registered only after validate succeeds, so an interrupt during validation has
                // nothing to roll back; the hook covers addNode and the install steps.
                Runtime.getRuntime().addShutdownHook(hook);

                user = componentToBeAppended.getUserName();
                // Stores the returned instances in the field the shutdown hook reads, so an
                // interrupt after this point undoes exactly these machines.
                instances = componentToBeAppended.addNode(console, workDir, ips, machineProfileName, count);
                // Re-reads the cluster, hosts and dynamic resources files after addNode, so the
                // steps below use the files' current contents rather than the copies loaded in
                // validate.
                updateResources();
                final List<String> addedPrivateIps = instances.stream().map(GSInstance::getPrivateIp).collect(Collectors.toList());
                // Each other component, compared by name ignoring case, gets inbound rules for the
                // new private IPs; the appended component itself is skipped.
                for (ClusterComponent component : clusterYaml.getClusterComponents()) {
                    if (!component.getName().equalsIgnoreCase(componentToBeAppended.getName())) {
                        component.addInboundRules(addedPrivateIps);
                    }
                }
                console.beginStep("Adding machines to cluster", "");
                String dnsServer = hosts.getMasters().get(0).getPrivateIp();
                String members = String.join(" ", io.vavr.collection.List.ofAll(hosts.getMasters())
                                                                     .appendAll(hosts.getWorkers())
                                                                     .map(GSInstance::getPrivateIp).toJavaList());
                String pemFile = GSCtlUtils.resolvePemFileLocation(componentToBeAppended.getName(), dynamicResources, clusterYaml, workDir);
                io.vavr.collection.List<NomadMachine> nomadMachines = io.vavr.collection.List.ofAll(instances).map(
                        host -> new NomadMachine(CLIENT, dnsServer, members, host, user, pemFile, null)
                );
                console.beginStep("Installing software", "");
                GSCtlUtils.installOnHosts(console, workDir, nomadMachines, executor, dnsServer);
            }finally{
                executor.shutdownNow();
            }
            // Reached only after normal completion; removing the hook keeps the later normal JVM
            // exit from undoing the nodes just installed.
            Runtime.getRuntime().removeShutdownHook(hook);
        }
    }

    private void updateResources() throws IOException {
        Path resourcesFile = GSCtlUtils.getDynamicResourcesFilePath(workDir);
        clusterYaml = objectMapper.readValue(getClusterFile(workDir).toFile(), ClusterYaml.class);
        hosts = objectMapper.readValue(getHostsFile(workDir).toFile(), Hosts.class);
        dynamicResources = objectMapper.readValue(resourcesFile.toFile(), ClusterDynamicResources.class);
    }

    /**
     * Runs on the shutdown hook thread: asks the component to undo the instances recorded so far,
     * then overwrites the cluster and hosts files with the snapshots from validate. An IOException
     * is reported on the console, which is closed in every case.
     */
    private void undoChanges(Console console){
        try {
            console.beginStep("Caught a signal: undoing new changes before exit", "");
            componentToBeAppended.undoAddNode(console, instances);
            objectMapper.writeValue(getClusterFile(workDir).toFile(), clusterYamlBeforeChanges);
            objectMapper.writeValue(getHostsFile(workDir).toFile(), hostsBeforeChanges);
        } catch (IOException e) {
            console.error("failed on: " + e.getMessage());
        }finally{
            console.close();
        }
    }

    /**
     * Checks stop at the first failure: each missing file is reported on the console and raised as
     * GSCtlException, while an unknown component name raises IllegalArgumentException.
     */
    private void validate(Console console) throws GSCtlException, IOException {
        Path gsctlDir = getGsctlDir(workDir);

        if (!gsctlDir.toFile().exists()) {
            console.error("Unable to find " + gsctlDir.toAbsolutePath());
            throw new GSCtlException("Unable to find " + gsctlDir.toAbsolutePath());
        }

        Path hostsFile = getHostsFile(workDir);
        if (!hostsFile.toFile().exists()) {
            console.error("Unable to find " + hostsFile.toAbsolutePath());
            throw new GSCtlException("Unable to find " + hostsFile.toAbsolutePath());
        }

        Path clusterFile = getClusterFile(workDir);
        if (!clusterFile.toFile().exists()) {
            console.error("Unable to find " + clusterFile.toAbsolutePath());
            throw new GSCtlException("Unable to find " + clusterFile.toAbsolutePath());
        }

        objectMapper = GSCTLObjectMapper.getMapper();
        clusterYaml = objectMapper.readValue(getClusterFile(workDir).toFile(), ClusterYaml.class);
        clusterYamlBeforeChanges = objectMapper.readValue(getClusterFile(workDir).toFile(), ClusterYaml.class);
        hosts = objectMapper.readValue(getHostsFile(workDir).toFile(), Hosts.class);
        hostsBeforeChanges = objectMapper.readValue(getHostsFile(workDir).toFile(), Hosts.class);

        componentToBeAppended = clusterYaml.getClusterComponent(componentName);
        if (componentToBeAppended == null){
            console.error("Couldn't find component: " + componentName);
            throw new IllegalArgumentException("Couldn't find component: " + componentName);
        }

        Path resourcesFile = GSCtlUtils.getDynamicResourcesFilePath(workDir);
        if (resourcesFile.toFile().exists()) {
            dynamicResources = objectMapper.readValue(resourcesFile.toFile(), ClusterDynamicResources.class);
        } else {
            console.error("Missing Dynamic resources file in " + resourcesFile.toAbsolutePath());
            throw new GSCtlException("Missing Dynamic resources file in " + resourcesFile.toAbsolutePath());
        }

        componentToBeAppended.basicValidate(console, workDir);

        validateHosts(ips);
        // IPs already in the hosts file are warned about on standard output and removed; e.g. ips
        // [a, b] with b already present leaves [a].
        List<String> existingIps = getExistingPublicIps(hosts, ips);
        if (!existingIps.isEmpty()) {
            System.out.println(" [WARNING] hosts already exists: " + "["  +String.join(",", existingIps) + "] ignoring them.");
            ips = ips.stream().filter(not(existingIps::contains)).collect(Collectors.toList());
        }
    }

}
