/*
 * Tears down the cluster described by cluster.yaml in the current directory. validate runs first
 * and loads the cluster model that execute then walks: for each component it tries to remove
 * inbound rules for the other components' IPs, then destroys that component. Afterwards the local
 * dynamic-resources and hosts files are deleted. If a saved cluster.yaml.org exists, it is copied
 * back over cluster.yaml and then removed. All steps report through one Console, which is closed
 * at the end.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.GSCtlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mileren.cli.CliCommand;

import picocli.CommandLine;

/**
 * This is the command to destroy the current cluster.
 * <pre>
 *     USAGE:
 *         gsctl destroy
 *
 *
 * </pre>
 *
 */
@CommandLine.Command(name = "destroy", header = "Destroy MileRen ElasticGrid cluster and frees resources")
public class DestroyCommand extends CliCommand {

    private Path clusterFilePath;
    private Path workDir;
    private ClusterYaml clusterYaml;

    @Override
    public void execute() throws Exception {

        try (Console console = new ConsoleBuilder("Destroying the cluster").build()) {

            console.beginStep("Validating", "");
            validate(console);

            console.beginStep("Destroying cluster " + clusterYaml.getClusterName() ,  "");

            ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
            File existingHostsFile = GSCtlUtils.getHostsFile(workDir).toFile();
            // Stays empty when no hosts file exists, so the per-component rule removal then finds
            // no IPs and is skipped.
            Map<String,List<String>> nameAndPrivateIps = Collections.emptyMap();
            if (existingHostsFile.exists()) {
                Hosts hosts = objectMapper.readValue(existingHostsFile, Hosts.class);
                nameAndPrivateIps = GSCtlUtils.getMapOfNameAndPrivateIps(clusterYaml,hosts);
            }


            for (ClusterComponent component : clusterYaml.getClusterComponents()) {
                try {
                    // Lists the IPs of all components except this one. Any failure while removing
                    // rules is swallowed so that the component's destroy still runs.
                    List<String> filteredPublicIps = GSCtlUtils.getListOfIpsWithoutSpecifiedKey(nameAndPrivateIps, component.getName());
                    if (!filteredPublicIps.isEmpty())
                        component.removeInboundRules(filteredPublicIps);
                } catch (Exception ignored) {}

                component.destroy(console, workDir);
            }

            console.beginStep("Destroying dynamic resources" , "");
            Path dynamicResourcesFilePath = GSCtlUtils.getDynamicResourcesFilePath(workDir);
            if (dynamicResourcesFilePath.toFile().exists()) {
                dynamicResourcesFilePath.toFile().delete();
            }

            File hostsFile = GSCtlUtils.getHostsFile(workDir).toFile();
            if (hostsFile.exists())
                hostsFile.delete();

            // cluster.yaml.org holds a saved cluster file; copying it over cluster.yaml and
            // deleting the copy leaves that saved file as the cluster definition.
            Path originClusterYaml = GSCtlUtils.getGsctlDir(workDir).resolve("cluster.yaml.org");
            if(originClusterYaml.toFile().exists()){
                Files.copy(originClusterYaml,clusterFilePath, StandardCopyOption.REPLACE_EXISTING);
                originClusterYaml.toFile().delete();
            }
        }

    }

    /**
     * Must run before the rest of execute, since it sets workDir, clusterFilePath and clusterYaml,
     * which the later steps read. Each failure is shown on the console and then thrown.
     */
    private void validate(Console console) throws IOException {
        workDir = Paths.get("");
        clusterFilePath = GSCtlUtils.getClusterFile(workDir);

        if(!clusterFilePath.toFile().exists()){
            console.error("Unable to find cluster.yaml file, please check file exists");
            throw new IllegalArgumentException("Unable to find cluster.yaml file, please check file exists");
        }

        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);

        if(clusterYaml.getClusterName() == null || clusterYaml.getClusterName().isEmpty()){
            console.error("Cannot destroy cluster, cluster.yaml doesn't contain name");
            throw new IllegalArgumentException("Cannot destroy cluster, cluster.yaml doesn't contain name");

        }
    }
}
