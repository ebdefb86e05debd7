/*
 * Writes a snapshot of the cluster into a new backup directory under the target path: the original
 * cluster yaml, the services and gsctl yaml, one JSON file per Nomad job, and, when Grafana is
 * enabled, its dashboards. execute reads all models first, then refuses to run if the backup
 * directory already exists, so an existing export is not overwritten. Any failure throws out of
 * execute and leaves in place whatever was written so far.
 */
package com.mileren.gsctl.server.export;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GrafanaUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.google.gson.JsonElement;
import com.hashicorp.nomad.apimodel.Job;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportCommand {

    private static final Logger logger = LoggerFactory.getLogger(ExportCommand.class);

    /**
     * Parent directory; the backup directory is created beneath it, along with any missing
     * parents.
     */
    private final Path target;

    public ExportCommand(Path target) {
        this.target = target;
    }

    public void execute() throws Exception {

        ClusterYaml originalClusterYaml = GsctlDataHelper.getClusterYamlOrg();
        // The current cluster yaml is used only for its cluster name; the file written is the
        // original one.
        ClusterYaml clusterYaml = GsctlDataHelper.getClusterYaml();
        ServicesYaml servicesYaml = GsctlDataHelper.getServicesYaml();
        GsctlYaml gsctlYaml = GsctlDataHelper.getGsctlYaml();
        Hosts hosts = GsctlDataHelper.getHosts();
        String backupDirName = GSCtlUtils.getBackupDirName(clusterYaml.getClusterName());
        Path backupDirPath = target.resolve(backupDirName);

        // This check comes before any write, so a refusal leaves the disk untouched.
        if (backupDirPath.toFile().exists()) {
            logger.error("Could not export cluster to " + backupDirPath.toAbsolutePath() + ", directory already exist");
            throw new GSCtlException("Could not export cluster to " + backupDirPath.toAbsolutePath() + ", directory already exist");
        }

        backupDirPath.toFile().mkdirs();
        Path servicesDirPath = backupDirPath.resolve("services");

        ObjectMapper mapper = GSCTLObjectMapper.getMapper();
        mapper.writeValue(backupDirPath.resolve("cluster.yaml").toFile(), originalClusterYaml);
        mapper.writeValue(backupDirPath.resolve("services.yaml").toFile(), servicesYaml);
        mapper.writeValue(backupDirPath.resolve("gsctl.yaml").toFile(), gsctlYaml);

        List<Job> runningServices = NomadUtils.getRunningServices(hosts);
        // Requires at least one master, and the first must be a GSInstance; its public IP is used
        // to fetch finished batch jobs, which join the running ones.
        runningServices.addAll(NomadUtils.getFinishedBatchServices(((GSInstance) hosts.getMasters().get(0)).getPublicIp()));

        try {
            servicesDirPath.toFile().mkdirs();
        } catch (Exception e) {
            logger.error("Caught exception while trying to create dir");
            throw new GSCtlException("Caught exception while trying to create dir", e);
        }

        ObjectMapper jsonMapper = new ObjectMapper(new JsonFactory());
        for (Job runningService : runningServices) {
            // Named as the job name plus ".job"; two jobs with one name leave only the last
            // written, since createNewFile does not fail on an existing file and writeValue
            // overwrites it.
            Path jsonPath = servicesDirPath.resolve(runningService.getName() + ".job");
            try {
                jsonPath.toFile().createNewFile();
            } catch (Exception e) {
                logger.error("Caught exception while trying to create " + runningService.getName() + " job json");
                throw new GSCtlException("Caught exception while trying to create " + runningService.getName() + " job json", e);
            }
            // A separate mapper on a JsonFactory writes each job as JSON.
            jsonMapper.writeValue(jsonPath.toFile(), runningService);
        }

        if (servicesYaml.getBuiltInServices().getGrafana().isEnabled()) {
            List<JsonElement> dashboards = GrafanaUtils.getServicesDashboards(NomadUtils.getGrafanaUrl(hosts));
            // A null dashboard list skips the dashboards directory entirely.
            if (dashboards != null) {
                Path dashboardsDirPath = backupDirPath.resolve("dashboards");

                try {
                    dashboardsDirPath.toFile().mkdir();
                } catch (Exception e) {
                    logger.error("Caught exception while trying to create dir");
                    throw new GSCtlException("Caught exception while trying to create dir", e);
                }

                for (JsonElement jsonElement : dashboards) {
                    // Each element must hold a "dashboard" object with a string "title"; otherwise
                    // a runtime exception leaves execute.
                    JsonElement dashboard = jsonElement.getAsJsonObject().get("dashboard");
                    String dashboardName = dashboard.getAsJsonObject().get("title").getAsString();
                    // The dashboard title, with path separators replaced, becomes the file name, so
                    // two dashboards with one title leave only the last of them.
                    Path dashboardFilePath = dashboardsDirPath.resolve(dashboardName.replace('/', '_').replace('\\', '_') + ".dash");

                    try {
                        dashboardFilePath.toFile().createNewFile();
                    } catch (Exception e) {
                        logger.error("Caught exception while trying to create " + dashboardName + " dashboard file");
                        throw new GSCtlException("Caught exception while trying to create " + dashboardName + " dashboard file", e);
                    }

                    // Edits are made in place on the dashboard object, so the wrapper written
                    // below carries them; uid is dropped, and id and version are replaced.
                    dashboard.getAsJsonObject().remove("id");
                    dashboard.getAsJsonObject().remove("uid");
                    dashboard.getAsJsonObject().remove("version");
                    dashboard.getAsJsonObject().addProperty("id", "null");
                    dashboard.getAsJsonObject().addProperty("version", "1");

                    // The whole wrapper element is written, not only the dashboard, and its bytes
                    // use the platform default charset.
                    Files.write(dashboardFilePath, jsonElement.toString().getBytes());
                }
            }
        }
    }
}
