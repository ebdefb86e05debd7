/*
 * Tears down the cluster described by the local cluster.yaml after the user confirms. When no
 * cluster is started locally it first downloads the configuration from the server. It then reads
 * cluster.yaml and the hosts file and asks each cluster component to destroy itself. Finally it
 * deletes the local state files and restores the saved original cluster.yaml. validate must run
 * before the destroy loop because it sets clusterFilePath and clusterYaml, which the later steps
 * read.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.gsctl.server.exceptions.HttpStatusException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

import picocli.CommandLine;

/**
 * Destroy GS cluster and cleans all resources
 *
 */
@CommandLine.Command(name = "destroy",
        header = "Destroy MileRen ElasticGrid cluster and free resources"
)

public class DestroyCommandProxy extends ProxyCommand {

    /**
     * Set by validate, and later used as the target when the saved original cluster.yaml is copied
     * back.
     */
    private Path clusterFilePath;
    private ClusterYaml clusterYaml;

    /**
     * When true the prompt is skipped, which is the only way to destroy without an interactive
     * console.
     */
    @CommandLine.Option(names = {"-y", "--yes"}, description = "Automatic yes to confirm destroy")
    private boolean force;

    @Override
    public void execute() throws Exception {
        if (!force) {
            // System.console() is null when input or output is redirected, so without --yes the
            // command fails rather than destroying unconfirmed.
            if (System.console() == null) {
                throw new IllegalArgumentException("No interactive console available, use --yes to confirm destroy");
            }
            String s = System.console().readLine("Are you sure? y/n: ");
            // Only "y" or "Y" confirms. Any other answer, or end of input (null), cancels before
            // anything is downloaded or deleted.
            if (s == null || !s.equalsIgnoreCase("y")) {
                System.out.println("Canceled");
                return;
            }
        }

        // Runs before validation, so any configuration unzipped from the server is already on disk
        // when cluster.yaml and the hosts file are read.
        downloadConfigurationIfNeeded();

        try (Console console = new ConsoleBuilder("Destroying the cluster").build()) {

            console.beginStep("Validating", "");
            validate(console);

            console.beginStep("Destroying cluster " + clusterYaml.getClusterName(), "");
            ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
            Hosts hosts = objectMapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);

            GSCtlUtils.getMapOfNameAndPrivateIps(clusterYaml, hosts);

            // Components are destroyed in the order cluster.yaml lists them. An exception from one
            // stops the loop and skips every local file removal below.
            for (ClusterComponent component : clusterYaml.getClusterComponents()) {
                component.destroy(console);
            }

            console.beginStep("Destroying dynamic resources", "");
            Path dynamicResourcesFilePath = GSCtlUtils.getDynamicResourcesFilePath();
            if (dynamicResourcesFilePath.toFile().exists()) {
                dynamicResourcesFilePath.toFile().delete();
            }

            File hostsFile = GSCtlUtils.getHostsFile().toFile();
            if (hostsFile.exists()) {
                hostsFile.delete();
            }

            // When cluster.yaml.org exists it is copied over the current cluster.yaml, replacing
            // it, and then removed. The working cluster.yaml goes back to that saved content.
            Path originClusterYaml = GSCtlUtils.getGsctlDir().resolve("cluster.yaml.org");
            if (originClusterYaml.toFile().exists()) {
                Files.copy(originClusterYaml, this.clusterFilePath, StandardCopyOption.REPLACE_EXISTING);
                originClusterYaml.toFile().delete();
            }

            Path certificates = GSCtlUtils.getCertificatesPath();
            if (certificates.toFile().exists()) {
                // forceDelete removes a directory recursively and throws if deletion fails. The
                // File.delete calls around it only return a boolean, which is not checked.
                FileUtils.forceDelete(certificates.toFile());
            }

            File tokenFile = GSCtlUtils.getNomadTokenFile().toFile();
            if (tokenFile.exists()) {
                tokenFile.delete();
            }

            File vaultFile = GSCtlUtils.getVaultDataFile().toFile();
            if (vaultFile.exists()) {
                vaultFile.delete();
            }

            File gsctlConfigFile = GSCtlUtils.getGsctlCliConfigFile().toFile();
            if (gsctlConfigFile.exists()) {
                gsctlConfigFile.delete();
            }
        }
    }

    /**
     * Fetches the configuration zip from the server and extracts it into the current directory,
     * but only when GSCtlUtils reports that no cluster has been started locally.
     */
    private void downloadConfigurationIfNeeded() throws IOException, URISyntaxException, HttpStatusException, GSCtlException {
        if (!GSCtlUtils.isClusterStarted()) {
            try (ZipInputStream is = getClient().downloadConfig()) {
                getClient().unzip(is, new File("."));
            }
        }
    }

    /**
     * Records the cluster file path and parses it into clusterYaml. If the file is absent, or its
     * cluster name is null or empty, it prints to the console and throws IllegalArgumentException.
     */
    private void validate(Console console) throws IOException {
        clusterFilePath = GSCtlUtils.getClusterFile();
        if (!clusterFilePath.toFile().exists()) {
            console.error("Unable to find cluster.yaml file, please check file exists");
            throw new IllegalArgumentException("Unable to find cluster.yaml file, please check file exists");
        }
        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);

        if (clusterYaml.getClusterName() == null || clusterYaml.getClusterName().isEmpty()) {
            console.error("Cannot destroy cluster, cluster.yaml doesn't contain name");
            throw new IllegalArgumentException("Cannot destroy cluster, cluster.yaml doesn't contain name");
        }
    }
}
