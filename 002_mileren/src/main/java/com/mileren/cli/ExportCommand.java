/*
 * Exports a cluster's configuration into a new backup directory under the target path, or under
 * the working directory when no target is given. validate must run first: it checks that the gsctl
 * directory, hosts file, gsctl yaml and cluster file exist, loads them, resolves the output paths
 * and writes a temporary cluster backup file. execute then has each cluster component persist into
 * the work dir and reloads the backup, cluster and hosts files. After that it writes every running
 * Nomad job, every Grafana dashboard, cluster.yaml and gsctl.yaml into the backup directory. The
 * temporary backup file is deleted in all cases.
 */
package com.mileren.cli;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.GSCtlUtils;
import com.mileren.cli.utils.GrafanaUtils;
import com.mileren.cli.utils.NomadUtils;
import com.google.gson.JsonElement;
import com.hashicorp.nomad.apimodel.Job;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.mileren.cli.CliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "export",
        header = "Export cluster configuration to an external directory")
public class ExportCommand extends CliCommand {

    @CommandLine.Option(names = "--target",
            description = "Path to where to create output dir")
    private Path target;

    /**
     * The fields below are set by validate, and updateResources replaces some of them, so execute
     * depends on validate having run first.
     */
    private Hosts hosts;
    private ObjectMapper yamlMapper;
    private Path backupDirPath;
    private Path servicesDirPath;
    private Path dashboardsDirPath;
    private GsctlYaml gsctlYaml;
    private ClusterYaml clusterYaml;
    private Path workDir;
    /**
     * Built in validate with only the name and managers, then reloaded from the backup file by
     * updateResources. It is the object later written as cluster.yaml.
     */
    private ClusterYaml clusterYamlBackup;
    private Path clusterBackupFilePath;



    @Override
    public void execute() throws Exception {
        try(Console console = new ConsoleBuilder("Validating").build()){
            validate(console);
            console.beginStep("Exporting cluster..","");
            // The Nomad URL comes from the hosts loaded in validate, because updateResources has
            // not yet run at this point.
            List<Job> runningServices = NomadUtils.getRunningServices(NomadUtils.getNomadServerUrl(hosts));
            try {
                // mkdirs creates both the backup directory and its services child, so the
                // dashboards mkdir further down needs only one level.
                servicesDirPath.toFile().mkdirs();
            } catch (Exception ex) {
                console.error("Caught exception while trying to create dir");
                throw new GSCtlException("Caught exception while trying to create dir", ex);
            }

            // Components write into workDir before updateResources reads the files back, so this
            // order matters.
            for(ClusterComponent component : clusterYaml.getClusterComponents())
                component.persistBackup(workDir);

            updateResources();

            ObjectMapper jsonMapper = new ObjectMapper(new JsonFactory());
            for(Job runningService : runningServices) {
                // One file per job, named after the job: a job called orders becomes
                // services/orders.job.
                Path jsonPath = servicesDirPath.resolve(runningService.getName() + ".job");
                try {
                    jsonPath.toFile().createNewFile();
                } catch (Exception ex) {
                    console.error("Caught exception while trying to create " + runningService.getName() + " job json");
                    throw new GSCtlException("Caught exception while trying to create " + runningService.getName() + " job json", ex);
                }
                // Jackson serializes the Nomad Job bean as JSON into the file that was just
                // created.
                jsonMapper.writeValue(jsonPath.toFile(), runningService);
            }

            // When the Grafana call yields null, no dashboards directory is created and no
            // dashboard files are written.
            List<JsonElement> dashboards = GrafanaUtils.getServicesDashboards(NomadUtils.getGrafanaUrl(hosts));
            if(dashboards != null){
                try {
                    dashboardsDirPath = backupDirPath.resolve("dashboards");
                    dashboardsDirPath.toFile().mkdir();
                } catch (Exception ex) {
                    console.error("Caught exception while trying to create dir");
                    throw new GSCtlException("Caught exception while trying to create dir", ex);
                }

                for(JsonElement jsonElement : dashboards){
                    // Each element is expected to wrap the dashboard under a "dashboard" key, and
                    // that object must contain a "title".
                    JsonElement dashboard = jsonElement.getAsJsonObject().get("dashboard");
                    String dashboardName = dashboard.getAsJsonObject().get("title").getAsString();
                    // The dashboard title becomes the file name, so a title of Orders gives
                    // dashboards/Orders.dash.
                    Path dashboardFilePath = dashboardsDirPath.resolve(dashboardName + ".dash");
                    try {
                        dashboardFilePath.toFile().createNewFile();
                    } catch (Exception ex) {
                        console.error("Caught exception while trying to create " + dashboardName + " dashboard file");
                        throw new GSCtlException("Caught exception while trying to create " + dashboardName + " dashboard file", ex);
                    }

                    // id, uid and version are stripped. id is then re-added as the string "null"
                    // and version as the string "1", so the written dashboard carries none of its
                    // original identifiers.
                    dashboard.getAsJsonObject().remove("id");
                    dashboard.getAsJsonObject().remove("uid");
                    dashboard.getAsJsonObject().remove("version");
                    dashboard.getAsJsonObject().addProperty("id", "null");
                    dashboard.getAsJsonObject().addProperty("version", "1");

                    // The whole wrapper element is written, not only the inner dashboard. getBytes
                    // uses the platform default charset.
                    Files.write(dashboardFilePath, jsonElement.toString().getBytes());
                }
            }

            // cluster.yaml holds the reduced backup model, not the full cluster file that was read
            // in validate.
            yamlMapper.writeValue(backupDirPath.resolve("cluster.yaml").toFile(), clusterYamlBackup);
            yamlMapper.writeValue(backupDirPath.resolve("gsctl.yaml").toFile(), gsctlYaml);

        } finally {
            // The temporary backup file written in validate is removed whether or not the export
            // got this far.
            if (clusterBackupFilePath != null)
                clusterBackupFilePath.toFile().delete();
        }
        // Any exception thrown above skips this line, so the message appears only after a full
        // export.
        System.out.println("successfully created backup for cluster at " + backupDirPath.toAbsolutePath());
    }

    /**
     * Re-reads the three files from disk, so the in-memory models reflect whatever the components'
     * persistBackup calls left there.
     */
    private void updateResources() throws IOException {
        clusterYamlBackup = yamlMapper.readValue(clusterBackupFilePath.toFile(), ClusterYaml.class);
        clusterYaml = yamlMapper.readValue(GSCtlUtils.getClusterFile(workDir).toFile(), ClusterYaml.class);
        hosts = yamlMapper.readValue(GSCtlUtils.getHostsFile(workDir).toFile(), Hosts.class);
    }

    /**
     * Checks the required files, resolves paths and writes the initial cluster backup file. That
     * file holds only the cluster name and managers, and it is written before the
     * existing-directory check; execute removes it when that check fails.
     */
    private void validate(Console console) throws GSCtlException, IOException {
        // An empty path resolves against the process's current working directory.
        workDir = Paths.get("");

        Path gsctlDir = GSCtlUtils.getGsctlDir(workDir);
        if (!gsctlDir.toFile().exists()) {
            console.error("Unable to find " + gsctlDir.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + gsctlDir.toAbsolutePath());
        }

        Path hostsFilePath = GSCtlUtils.getHostsFile(workDir);
        if (!hostsFilePath.toFile().exists()) {
            console.error("Unable to find " + hostsFilePath.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + hostsFilePath.toAbsolutePath());
        }

        Path gsctlYamlPath = GSCtlUtils.getGsctlYamlFile(workDir);
        if (!gsctlYamlPath.toFile().exists()) {
            console.error("Unable to find " + gsctlYamlPath.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + gsctlYamlPath.toAbsolutePath());
        }

        Path clusterPath = GSCtlUtils.getClusterFile(workDir);
        if(!clusterPath.toFile().exists()) {
            console.error("Unable to find " + clusterPath.toAbsolutePath());
            throw new IllegalArgumentException("Unable to find " + clusterPath.toAbsolutePath());
        }

        // A target that is given must already exist. Without one, output goes under the working
        // directory.
        if(target != null) {
            if (!target.toFile().exists()) {
                console.error("Unable to find " + target.toAbsolutePath());
                throw new IllegalArgumentException("Unable to find " + target.toAbsolutePath());
            }
        }
        else
            target = workDir;

        yamlMapper = GSCTLObjectMapper.getMapper();

        hosts = yamlMapper.readValue(hostsFilePath.toFile(), Hosts.class);
        gsctlYaml = yamlMapper.readValue(gsctlYamlPath.toFile(), GsctlYaml.class);
        clusterYaml = yamlMapper.readValue(clusterPath.toFile(), ClusterYaml.class);
        String backupDirName = GSCtlUtils.getBackupDirName(clusterYaml);
        // The backup directory name is derived from the cluster model, and that directory must not
        // exist yet, as checked at the end of this method.
        backupDirPath = target.resolve(backupDirName);
        servicesDirPath = backupDirPath.resolve("services");
        dashboardsDirPath = backupDirPath.resolve("dashboards");
        clusterBackupFilePath = GSCtlUtils.getClusterBackupFile(workDir);
        clusterYamlBackup = new ClusterYaml();
        clusterYamlBackup.setClusterName(clusterYaml.getClusterName());
        clusterYamlBackup.setGsManagers(clusterYaml.getGsManagers());
        yamlMapper.writeValue(clusterBackupFilePath.toFile(), clusterYamlBackup);


        if(backupDirPath.toFile().exists()) {
            console.error("Could not export cluster to " + backupDirPath.toAbsolutePath() + ", directory already exist");
            throw new GSCtlException("Could not export cluster to " + backupDirPath.toAbsolutePath() + ", directory already exist");
        }


    }
}
