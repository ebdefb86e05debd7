/*
 * Removes machines from one named component of the cluster and closes the matching inbound rules
 * on every other component. validate loads the cluster and hosts files, requires the dynamic
 * resources file to exist, resolves the component and rejects any request naming a master by
 * public or private IP. execute then passes the IP lists, profile and count to the component's
 * removeNode and revokes, on each other component, the rules for the private IPs of the instances
 * it returns.
 */
package com.mileren.cli.node;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.aws.GSInstance;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mileren.cli.CliCommand;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import static com.mileren.cli.utils.GSCtlUtils.getClusterFile;
import static com.mileren.cli.utils.GSCtlUtils.getDynamicResourcesFilePath;
import static com.mileren.cli.utils.GSCtlUtils.getHostsFile;
import static com.mileren.cli.utils.GSCtlUtils.validateHosts;

@Command(name = "remove",  header = "Removes a worker node from cluster")
public class RemoveNodeCommand extends CliCommand {

    /**
     * Null when the option is not given; validate checks each IP list only against master IPs of
     * the same kind.
     */
    @Option(names = "--private-ip",  description = "Private ip of node to remove")
    private List<String> privateIps;

    @Option(names = "--public-ip",  description = "Public ip of node to remove")
    private List<String> publicIps;

    @Option(names = "--profile", description = "Name of AWS worker machine profile to decrease nodes count")
    private String machineProfileName;

    /**
     * Defaults to 1 when omitted; passed unchanged to removeNode alongside any IP lists.
     */
    @Option(names = "--count", description = "Amount of AWS worker nodes to remove from profile", defaultValue = "1")
    private int count;

    @Parameters(index = "0", description = "Name of the component to remove from, for example: \"aws_1\" ")
    private String componentName;
    private ClusterYaml clusterYaml;
    private Path workDir;
    private ClusterComponent componentToRemoveFrom;
    private Hosts hosts;
    private ObjectMapper objectMapper;

    @Override
    public void execute() throws Exception {

        try(Console console = new ConsoleBuilder("Remove node").build()){

            console.beginStep("Validating", "");
            validate(console);

            console.beginStep("Removing instances", "");
            // The private IPs of the instances removeNode returns drive the rule cleanup below;
            // rules are matched by private IP even when the request named public IPs.
            List<String> privateIpsRemoved = componentToRemoveFrom.removeNode(console, workDir, privateIps, publicIps, machineProfileName, count).stream().map(GSInstance::getPrivateIp).collect(Collectors.toList());
            for (ClusterComponent component : clusterYaml.getClusterComponents()) {
                // Components are compared by name ignoring case; the one nodes were removed from
                // is skipped.
                if(!component.getName().equalsIgnoreCase(componentToRemoveFrom.getName())){
                    component.removeInboundRules(privateIpsRemoved);
                }
            }
        }
    }

    private void updateResources() throws IOException {
        clusterYaml = objectMapper.readValue(getClusterFile(workDir).toFile(), ClusterYaml.class);
        hosts = objectMapper.readValue(getHostsFile(workDir).toFile(), Hosts.class);
    }

    /**
     * Fails fast in this order: cluster file, hosts file, dynamic resources file, component name,
     * then the master check; the dynamic resources file only has to exist and is not parsed here.
     */
    private void validate(Console console) throws Exception {
        workDir = Paths.get("");

        Path clusterFilePath = getClusterFile(workDir);
        if (!clusterFilePath.toFile().exists()) {
            throw new GSCtlException("Unable to find " + clusterFilePath.toAbsolutePath());
        }
        Path hostsFilePath = getHostsFile(workDir);
        if (!hostsFilePath.toFile().exists()) {
            throw new GSCtlException("Unable to find " + hostsFilePath.toAbsolutePath());
        }
        objectMapper = GSCTLObjectMapper.getMapper();
        clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);
        hosts = objectMapper.readValue(hostsFilePath.toFile(), Hosts.class);
        Path dynamicResourcesFilePath = getDynamicResourcesFilePath(workDir);
        if (!dynamicResourcesFilePath.toFile().exists()) {
            throw new GSCtlException("Unable to find " + dynamicResourcesFilePath.toAbsolutePath());
        }
        componentToRemoveFrom = clusterYaml.getClusterComponent(componentName);
        // Unlike the missing-file cases, an unknown component is also reported on the console and
        // raises IllegalArgumentException.
        if (componentToRemoveFrom == null){
            console.error("Couldn't find component: " + componentName);
            throw new IllegalArgumentException("Couldn't find component: " + componentName);
        }
        validateHosts(publicIps);
        validateHosts(privateIps);
        List<String> mastersPublicIpsInstances = new ArrayList<>();
        // The master check runs only for lists that were given, so with neither --public-ip nor
        // --private-ip both result lists stay empty and the check passes.
        if(publicIps != null) {
            mastersPublicIpsInstances = hosts.getMasters().stream().map(GSInstance::getPublicIp).filter(publicIps::contains).collect(Collectors.toList());
        }
        List<String> mastersPrivateIpsInstances = new ArrayList<>();
        if(privateIps != null) {
            mastersPrivateIpsInstances = hosts.getMasters().stream().map(GSInstance::getPrivateIp).filter(privateIps::contains).collect(Collectors.toList());
        }
        if (mastersPublicIpsInstances.isEmpty() && mastersPrivateIpsInstances.isEmpty()) {
            componentToRemoveFrom.basicValidate(console, workDir);
        } else {
            mastersPublicIpsInstances.addAll(mastersPrivateIpsInstances);
            throw new GSCtlException("Can not remove master instances [" + String.join(",", mastersPublicIpsInstances) + "]");
        }
    }
}
