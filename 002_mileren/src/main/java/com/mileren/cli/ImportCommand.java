/*
 * Rebuilds a cluster from a directory made by export. validate checks the backup and the local
 * workspace, creates the .gsctl directory and writes cluster.yaml, gsctl.yaml and services.yaml
 * from the backup to their local paths. A CreateCommand in import mode then builds the cluster.
 * The saved Nomad jobs are replayed next: plugin jobs run first and are awaited, volumes are
 * registered on the first master, and the remaining jobs are run and awaited. Saved Grafana
 * dashboards are then uploaded and the URLs of the enabled services printed. execute reads the
 * fields that validate sets, so validate must run first.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.JobDescription;
import com.mileren.cli.model.NomadMachine;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GrafanaUtils;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.Task;
import com.hashicorp.nomad.apimodel.TaskGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mileren.cli.CliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "import", header = "Create a cluster from an external directory created by export")
public class ImportCommand extends CliCommand {
    /**
     * Backup directory. It must contain services/, cluster.yaml, gsctl.yaml and services.yaml, and
     * it may contain dashboards/.
     */
    @CommandLine.Parameters(index = "0", description = "Path to cluster backup dir")
    private Path source;
    private Path servicesFolderFilePath;
    private Path dashboardsDirPath;
    private ObjectMapper objectMapper;
    private ClusterYaml clusterYaml;
    private ServicesYaml servicesYaml;

    public Path getSource() {
        return source;
    }

    public void setSource(Path source) {
        this.source = source;
    }

    @Override
    public void execute() throws Exception {
        // Validation and cluster creation run first under a short-lived console. The hosts file
        // checked below must exist once creation has finished, otherwise the import stops with
        // IllegalArgumentException.
        try (Console tmpConsole = new ConsoleBuilder("Validating").build()) {
            validate(tmpConsole);
            tmpConsole.close();
            CreateCommand createCommand = new CreateCommand();
            createCommand.setFromImport();
            createCommand.execute();
        }
        try (Console console = new ConsoleBuilder("Starting to recreate cluster " + clusterYaml.getClusterName()).build()) {
            Path hostsFile = GSCtlUtils.getHostsFile();
            if (!hostsFile.toFile().exists()) {
                console.error("Unable to find " + hostsFile);
                throw new IllegalArgumentException("Unable to find " + hostsFile);
            }
            Hosts hosts = objectMapper.readValue(hostsFile.toFile(), Hosts.class);

            // The first master's public IP is the Nomad address for every job submission and
            // allocation check below.
            String nomadServerIP = hosts.getMasters().get(0).getPublicIp();

            // File.list returns null when services/ is not a readable directory, and in that case
            // the whole redeploy step is skipped.
            String[] jobJsons = servicesFolderFilePath.toFile().list();
            List<JobDescription> allocations = new ArrayList<>();
            List<JobDescription> pluginAllocations = new ArrayList<>();
            boolean hasZeppelin = false;

            if (jobJsons != null) {
                console.beginStep("Redeploying all services", "");
                NomadUtils.awaitNomadServer(nomadServerIP, 30000);
                //Separating plugin job functionality for the sake of waiting for plugin services to be allocated.
                // Plugins have to be allocated first
                List<Job> notPluginJobs = new ArrayList<>();

                for (String jobJson : jobJsons) {
                    // Only entries ending in .job are parsed as Nomad jobs; every other entry in
                    // services/ is ignored.
                    if (jobJson.endsWith(".job")) {
                        Job job = objectMapper.readValue(servicesFolderFilePath.resolve(jobJson).toFile(), Job.class);
                        // taskId becomes the name of the first task in the first task group, or
                        // null if there is none. Both breaks stop after that first element, so an
                        // empty first group also gives null.
                        String taskId = null;
                        for (TaskGroup taskGroup : job.getTaskGroups()) {
                            for (Task task : taskGroup.getTasks()) {
                                taskId = task.getName();
                                break;
                            }
                            break;
                        }

                        // Any job id containing "controller", "nodes" or "register" is treated as
                        // a plugin job and submitted at once. For example, "x-controller" is run
                        // here, while "manager" is held in notPluginJobs until later.
                        if (job.getId().contains("controller") || job.getId().contains("nodes") || job.getId().contains("register")) {
                            console.beginStep("Waiting for all plugin services to be allocated", "");
                            pluginAllocations.add(new JobDescription(job.getId(), taskId, JobDescription.getType(job.getType()) , false));
                            NomadUtils.runJob(nomadServerIP, job);
                        } else {
                            allocations.add(new JobDescription(job.getId(), taskId, JobDescription.getType(job.getType()), false));
                            notPluginJobs.add(job);
                        }

                        // Zeppelin is detected by job name, ignoring case, so its URL can be
                        // printed at the end.
                        if (job.getName().equalsIgnoreCase("zeppelin")) {
                            hasZeppelin = true;
                        }
                    }

                }
                // Blocks until the plugin jobs have running allocations, with a limit of 1000 * 60
                // * 5 = 300000, before any volume is registered or any other job is submitted.
                NomadUtils.assertRunningAllocations(console, nomadServerIP, pluginAllocations, 1000 * 60 * 5);

                // Merges the volume HCL maps of all components into one map. Collectors.toMap
                // throws IllegalStateException if two components produce the same key.
                Map<String, String> volumeHCLs = clusterYaml.getClusterComponents().stream()
                        .map(ClusterComponent::constructVolumeHCLs)
                        .flatMap(m -> m.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                GSInstance firstHost = hosts.getMasters().get(0);
                String members = String.join(" ", io.vavr.collection.List.ofAll(hosts.getMasters()).appendAll(hosts.getWorkers()).map(GSInstance::getPrivateIp).toJavaList());
                Path dynamicResourcesFilePath = GSCtlUtils.getDynamicResourcesFilePath();
                ClusterDynamicResources dynamicResources = objectMapper.readValue(dynamicResourcesFilePath.toFile(), ClusterDynamicResources.class);
                String token = NomadUtils.getRootToken();
                // The PEM key is resolved for the first master's component, using the dynamic
                // resources file and clusterYaml.
                Path pem = GSCtlUtils.resolvePemFileLocation(firstHost.getComponentName(), dynamicResources, clusterYaml);
                NomadMachine firstMachine = new NomadMachine(NomadMachine.Mode.SERVER, members, firstHost, firstHost.getUserName(), pem, null);
                GSCtlUtils.registerVolumes(console, firstMachine, volumeHCLs, token);

                // Non-plugin jobs are submitted only after the plugins are allocated and the
                // volumes registered. They are then awaited with the same 300000 limit.
                for (Job job : notPluginJobs) {
                    NomadUtils.runJob(nomadServerIP, job);
                }
                String jobs = notPluginJobs.stream().map(Job::getId).collect(Collectors.joining(", "));
                console.beginStep("Waiting for " + jobs + " to be allocated", "");
                NomadUtils.assertRunningAllocations(console, nomadServerIP, allocations, 1000 * 60 * 5);
            }

            // dashboards/ is optional. Only entries ending in .dash are read and uploaded, to the
            // Grafana URL derived from the hosts.
            dashboardsDirPath = source.resolve("dashboards");
            if (dashboardsDirPath.toFile().exists()) {
                String[] dashboards = dashboardsDirPath.toFile().list();
                if (dashboards != null) {
                    console.setSubTask("Uploading Grafana dashboards");
                    for (String dashboard : dashboards) {
                        if (dashboard.endsWith(".dash")) {
                            GrafanaUtils.addDashboardToGrafanaDb(NomadUtils.getGrafanaUrl(hosts), readFileAsString(dashboard));
                        }
                    }
                }
            }

            // Each ready message is printed only when that built-in service is enabled in the
            // imported services.yaml.
            if (servicesYaml.getBuiltInServices().getManager().isEnabled()) {
                console.beginStep("Manager is ready, Manager UI: " + NomadUtils.getManagerUrl(hosts, servicesYaml), "");
            }

            if (servicesYaml.getBuiltInServices().getGrafana().isEnabled()) {
                console.beginStep("Grafana is ready, Grafana UI: " + NomadUtils.getGrafanaUrl(hosts), "");
            }

            if (servicesYaml.getBuiltInServices().getZipkin().isEnabled()) {
                console.beginStep("Zipkin  is ready, Zipkin  UI: " + NomadUtils.getZipkin(hosts), "");
            }

            if (hasZeppelin) {
                console.beginStep("Zeppelin is ready, Zeppelin UI:" + NomadUtils.getZeppelinUrl(hosts), "");
            }
        }
    }

    /**
     * Resolves the name against dashboardsDirPath, so it works only after execute has set that
     * field. Lines are joined with "\n", and a final line terminator is not kept.
     */
    private String readFileAsString(String dashboard) throws IOException {
        return String.join("\n", Files.readAllLines(dashboardsDirPath.resolve(dashboard)));
    }

    /**
     * The checks run in order, and the first failure prints to the console and throws. The backup,
     * its services/ folder and its three YAML files must exist; .gsctl must not exist and is
     * created here; none of the local cluster, gsctl or services YAML files may exist yet.
     */
    private void validate(Console console) throws Exception {
        if (!source.toFile().exists()) {
            console.error("Unable to find " + source.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + source.toAbsolutePath());
        }

        Path gsctlDir = GSCtlUtils.getGsctlDir();
        if (gsctlDir.toFile().exists()) {
            console.error("Cannot create .gsctl config folder - directory already exists");
            throw new Exception("Cannot create .gsctl config folder - directory already exists");
        }

        if (!gsctlDir.toFile().mkdir()) {
            console.error("Could not create .gsctl directory in " + GSCtlUtils.getWorkDir().toAbsolutePath());
            throw new Exception("Could not create .gsctl directory in " + GSCtlUtils.getWorkDir().toAbsolutePath());
        }

        servicesFolderFilePath = source.resolve("services");
        if (!servicesFolderFilePath.toFile().exists()) {
            console.error("Unable to find " + servicesFolderFilePath.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + servicesFolderFilePath.toAbsolutePath());
        }

        Path backupClusterFilePath = source.resolve("cluster.yaml");
        if (!backupClusterFilePath.toFile().exists()) {
            console.error("Unable to find " + backupClusterFilePath.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + backupClusterFilePath.toAbsolutePath());
        }

        Path backupGsctlYamlFilePath = source.resolve("gsctl.yaml");
        if (!backupGsctlYamlFilePath.toFile().exists()) {
            console.error("Unable to find " + backupGsctlYamlFilePath.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + backupGsctlYamlFilePath.toAbsolutePath());
        }

        Path backupServicesYamlFilePath = source.resolve("services.yaml");
        if (!backupServicesYamlFilePath.toFile().exists()) {
            console.error("Unable to find " + backupServicesYamlFilePath.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + backupServicesYamlFilePath.toAbsolutePath());
        }

        Path clusterFilePath = GSCtlUtils.getClusterFile();
        if (clusterFilePath.toFile().exists()) {
            console.error("Cannot create " + clusterFilePath.toAbsolutePath() + " - file already exists");
            throw new IllegalArgumentException("Cannot create " + clusterFilePath.toAbsolutePath() + " - file already exists");
        }


        Path gsctlYamlFilePath = GSCtlUtils.getGsctlYamlFile();
        if (gsctlYamlFilePath.toFile().exists()) {
            console.error("Cannot create " + gsctlYamlFilePath.toAbsolutePath() + " - file already exists");
            throw new IllegalArgumentException("Cannot create " + gsctlYamlFilePath.toAbsolutePath() + " - file already exists");
        }

        Path servicesYamlFilePath = GSCtlUtils.getServicesFile();
        if (servicesYamlFilePath.toFile().exists()) {
            console.error("Cannot create " + servicesYamlFilePath.toAbsolutePath() + " - file already exists");
            throw new IllegalArgumentException("Cannot create " + servicesYamlFilePath.toAbsolutePath() + " - file already exists");
        }

        objectMapper = GSCTLObjectMapper.getMapper();

        // Each YAML file is parsed into its model and written back through the shared mapper
        // rather than copied byte for byte. The local files therefore hold the mapper's
        // serialization of the parsed models.
        clusterYaml = objectMapper.readValue(backupClusterFilePath.toFile(), ClusterYaml.class);
        objectMapper.writeValue(clusterFilePath.toFile(), clusterYaml);

        GsctlYaml gsctlYaml = objectMapper.readValue(backupGsctlYamlFilePath.toFile(), GsctlYaml.class);
        objectMapper.writeValue(gsctlYamlFilePath.toFile(), gsctlYaml);

        servicesYaml = objectMapper.readValue(backupServicesYamlFilePath.toFile(), ServicesYaml.class);
        objectMapper.writeValue(servicesYamlFilePath.toFile(), servicesYaml);

        // At this point .gsctl may hold at most one entry; more than one fails validation.
        String[] gsctlDirContent = gsctlDir.toFile().list();

        if (gsctlDirContent != null && gsctlDirContent.length > 1) {
            console.error(".gsctl directory has more than one file");
            throw new IllegalArgumentException(".gsctl directory has more then one file");
        }
    }
}
