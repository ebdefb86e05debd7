/*
 * Deploys a named service jar or war onto the cluster's Nomad server and waits for it to come up.
 * execute first runs validate, which writes defaults into partitions, instances, product type,
 * version and url. It then reads the hosts and cluster files and fills a ServiceData from the
 * options and merged properties. Next it renders and submits a StringTemplate job, one per
 * partition for stateful services or a single job otherwise. It then waits for Nomad allocations,
 * polls the manager's /v2/pus endpoint until the instance count matches the topology, and
 * registers Grafana dashboards for the service and, when stateful, for each of its spaces.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.JobAllocation;
import com.mileren.cli.model.ProgressTracker;
import com.mileren.cli.model.ServiceData;
import com.mileren.cli.model.ServiceType;
import com.mileren.cli.model.StatefulServiceData;
import com.mileren.cli.model.StatelessServiceData;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GrafanaUtils;
import com.mileren.cli.utils.gsctl.HTTPUtils;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.gsctl.server.service.StatefulServiceUtils;
import com.mileren.internal.version.PlatformVersion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hashicorp.nomad.javasdk.NomadException;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mileren.cli.CliCommand;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

import picocli.CommandLine;

/**
 * This is a command for deploying a processing unit into a MileRen cluster.
 */
@CommandLine.Command(name = "deploy", header = "Deploy a MileRen service")
public class DeployCommand extends CliCommand {

    @CommandLine.Parameters(index = "0", description = "Name of the service")
    private String name;

    @CommandLine.Parameters(index = "1", description = "URL of the service's jar file")
    private String url;

    @CommandLine.Option(names = {"-t", "--type"}, description = "Name of template (stateful/stateless/web)", defaultValue = "STATELESS")
    private ServiceType serviceType;

    @CommandLine.Option(names = "--ha", description = "High availability (add one backup per partition)" )
    private boolean ha;

    /**
     * -1 means unset: validate turns it into 1 for stateful services, and any value above 0 is
     * rejected for stateless or web ones.
     */
    @CommandLine.Option(names = "--partitions", description = "Specify the number of partitions" )
    private int partitions = -1;

    /**
     * -1 means unset: validate raises it to 1 for non-stateful services, and a value above 1 is
     * rejected for stateful ones.
     */
    @CommandLine.Option(names = "--instances", description = "Specify the number of stateless Processing Unit instances" )
    private int instances = -1;

    @CommandLine.Option(names = "--memory", description = "Specify the amount of memory to allocate per instance" , defaultValue = "512")
    private String memory;

    @CommandLine.Option(names = "--license", description = "Product license (default is tryme license)", defaultValue = "tryme")
    private String license;

    /**
     * Filled from repeated -p options and may stay null when none are given, so later code checks
     * for null before use.
     */
    @CommandLine.Option(names = {"-p" , "--property"}, description = "Service properties (for example: -p k1=v1 -p k2=v2)")
    private Properties properties;

    @CommandLine.Option(names = "--properties", description = "Location of service level properties file" )
    private Path propertiesFilePath;


    @CommandLine.Option(names = "--product", description = "Product to deploy - xap / insightedge", defaultValue = "xap")
    private String productType;

    @CommandLine.Option(names = "--version", description = "Product version to deploy")
    private String productVersion;


    //internal utilities
    private Path workDir;

    /**
     * The steps run in a fixed order: validate must come first because it replaces the -1
     * sentinels and a relative url before they are copied into data.
     */
    public void execute() throws Exception {
        workDir = Paths.get("");
        validate();

        // war files are always deployed as web services
        if (url.endsWith(".war")) {
            // This runs after validate, so a .war url is treated as WEB whatever -t said. If -t
            // was stateful, validate's stateless branch did not run and instances may still be -1,
            // hence the floor of 1 here.
            serviceType = ServiceType.WEB;
            if (instances < 1) {
                instances = 1;
            }
        }

        ObjectMapper mapper = GSCTLObjectMapper.getMapper();

        Hosts hosts = mapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);
        ClusterYaml clusterYaml = mapper.readValue(GSCtlUtils.getClusterFile().toFile(), ClusterYaml.class);
        // The first master's public IP serves as the Nomad address for every later call; an empty
        // masters list makes get(0) throw.
        String nomadServerIP = hosts.getMasters().get(0).getPublicIp();

        // Blocks until the Nomad server answers, with 300000 passed as the wait limit.
        NomadUtils.awaitNomadServer(nomadServerIP, 300000);

        System.out.println("Deploying " + name + " service");

        boolean isStateful = serviceType.equals(ServiceType.STATEFUL);
        // One data object is built and, for stateful services, reused for every partition's job.
        ServiceData data = isStateful ? new StatefulServiceData() : new StatelessServiceData();
        data.setName(name);
        data.setManagerReplicas(GSCtlUtils.genList(clusterYaml.getGsManagers()));
        data.setProductURL(PlatformVersion.getProductDownloadUrl(productType, productVersion));
        data.setFolderName(PlatformVersion.getProductFolderName(productType, productVersion));
        data.setPuURL(url);
        data.setMemory(memory);
        data.setLicense(license);
        data.setVersionTag(GSCtlUtils.getVersion());
        data.setGsctlBucket(GSCtlUtils.getS3Bucket());

        // read props from file
        if (propertiesFilePath != null && propertiesFilePath.toFile().exists()) {
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(propertiesFilePath.toFile())) {
                // Read failures stop the deployment.
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to read " + propertiesFilePath, e);
            }

            if (!properties.isEmpty()) {
                if (this.properties == null) {
                    this.properties = new Properties();
                }

                // With -p a=1 and a file holding a=2 and b=3, the result is a=1, b=3. The loop
                // variable shadows the name field, so the field is untouched here.
                for (String name : properties.stringPropertyNames()) {
                    // command line properties override file properties
                    if (!this.properties.containsKey(name)) {
                        this.properties.put(name, properties.getProperty(name));
                    }
                }
            }
        }

        if (serviceType.equals(ServiceType.WEB)) {
            if (this.properties == null) {
                this.properties = new Properties();
            }
            // This is set with put after the merge, so it replaces any user-supplied web.port; the
            // placeholder is left for Nomad to fill at run time.
            this.properties.put("web.port", "${NOMAD_PORT__SERVICE_PORT}");
        }

        // The non-empty check is needed because generatePropsString expects at least one entry.
        if (this.properties != null && !this.properties.isEmpty()) {
            data.setProperties(generatePropsString(this.properties));
        }

        switch (serviceType) {
            case STATEFUL:
                ((StatefulServiceData)data).setPartitions(partitions);
                ((StatefulServiceData)data).setHa(ha);
                // one job per partition, as the gsctl-api server deploys them
                ((StatefulServiceData)data).setInstanceIds(ha ? Arrays.asList(1, 2) : Arrays.asList(1));
                // Each iteration changes partitionId and partitionName on the shared data before
                // rendering, so rendering must stay inside the loop. With 3 partitions and --ha,
                // three jobs are submitted, each with instance ids 1 and 2.
                for (int partitionId = 1; partitionId <= partitions; partitionId++) {
                    ((StatefulServiceData)data).setPartitionId(partitionId);
                    ((StatefulServiceData)data).setPartitionName(StatefulServiceUtils.getJobIdFromPartitionId(name, partitionId));
                    NomadUtils.runJob(nomadServerIP, getStatefulJsonAsString((StatefulServiceData) data));
                }
                break;
            case STATELESS:
                ((StatelessServiceData)data).setInstances(instances);
                NomadUtils.runJob(nomadServerIP, getStatelessJsonAsString((StatelessServiceData) data));
                break;
            case WEB:
                ((StatelessServiceData)data).setInstances(instances);
                NomadUtils.runJob(nomadServerIP, getWebJsonAsString((StatelessServiceData) data));
                break;
        }


        // Expected allocations mirror the submitted jobs. A stateful service gets one entry per
        // partition, holding 2 with --ha and 1 without, so 3 partitions with --ha give three
        // entries of 2. Any other service gets one entry for the job named after it, holding
        // instances.
        List<JobAllocation> allocations = new ArrayList<>(1);
        if (isStateful) {
            for (int partitionId = 1; partitionId <= partitions; partitionId++)
                allocations.add(new JobAllocation(StatefulServiceUtils.getJobIdFromPartitionId(name, partitionId), "script", ha ? 2 : 1));
        } else {
            allocations.add(new JobAllocation(name, "script", getExpectedAllocations(isStateful)));
        }

        // Nomad allocations are checked first, with 300000 as the limit, before the manager is
        // polled for registered instances.
        NomadUtils.assertRunningAllocations(nomadServerIP, allocations, 300000);

        String managerUrl = NomadUtils.getManagerUrl(hosts);
        waitForPuInstances(name, managerUrl, isStateful);

        addGrafanaDashboards(hosts, name, isStateful);
    }

    /**
     * Only ever called with isStateful false, so it returns instances; in the stateful branch, 3
     * partitions with --ha would give 2*3=6.
     */
    private int getExpectedAllocations(boolean isStateful) {
        return isStateful ? (ha ? 2 : 1)*partitions : instances;
    }

    /**
     * Joins entries as k=v pairs separated by semicolons, so a=1 and b=2 give a=1;b=2 in the
     * Properties iteration order. lastIndexOf finds the separator appended last, even when a value
     * itself contains ';'. With no entries it returns -1 and substring throws, which is why
     * callers pass only non-empty sets.
     */
    private String generatePropsString(Properties properties) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }

        // trim last semicolon
        int index = sb.lastIndexOf(";");

        return sb.substring(0, index);
    }

    /**
     * Each render loads the templates.stg group from the classpath anew and passes data to the
     * named template; the stateless and web variants below differ only in the template name.
     */
    private String getStatefulJsonAsString(StatefulServiceData data) {
        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST stateful = group.getInstanceOf("stateful");
        stateful.add("data", data);
        return stateful.render();
    }

    private String getStatelessJsonAsString(StatelessServiceData data) {
        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST stateful = group.getInstanceOf("stateless");
        stateful.add("data", data);
        return stateful.render();
    }

    private String getWebJsonAsString(StatelessServiceData data) {
        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST stateful = group.getInstanceOf("web");
        stateful.add("data", data);
        return stateful.render();
    }

    /**
     * Dashboard documents come from dashboards.stg; the pu and space templates take only a name.
     */
    private String getPuDashboardJsonAsString(String puName) {
        STGroup group = new STGroupFile("com/mileren/cli/dashboards.stg");
        ST processingUnit = group.getInstanceOf("pu");
        processingUnit.add("name", puName);
        return processingUnit.render();
    }

    private String getSpaceDashboardJsonAsString(String spaceName) {
        STGroup group = new STGroupFile("com/mileren/cli/dashboards.stg");
        ST processingUnit = group.getInstanceOf("space");
        processingUnit.add("name", spaceName);
        return processingUnit.render();
    }

    /**
     * Checks the local gsctl files and the option combinations, and writes defaults back into
     * partitions, instances, productType, productVersion and url, which execute relies on
     * afterwards.
     */
    private void validate() throws Exception {
        Path gsctlDir = GSCtlUtils.getGsctlDir();
        if (!gsctlDir.toFile().exists()) {
            throw new IllegalArgumentException("Unable to find " + gsctlDir.toString());
        }
        Path hostsFile = GSCtlUtils.getHostsFile();
        if (!hostsFile.toFile().exists()) {
            throw new IllegalArgumentException("Unable to find " + hostsFile);
        }

        // allocations
        if (serviceType.equals(ServiceType.STATEFUL)) {
            if (instances > 1) {
                throw new IllegalArgumentException("cannot set parameter --instances for stateful service");
            }
            if (partitions == -1) {
                partitions = 1;
            }
        } else {
            if (partitions > 0 || ha) {
                throw new IllegalArgumentException("cannot set parameters --partitions and --ha for stateless service");
            }
            if (instances < 1) {
                instances = 1;
            }
        }

        if (GSCtlUtils.paramIsNotSet(productType)) {
            productType = GSCtlUtils.getProductType();
        } else {
            if (!Arrays.asList(GSCtlUtils.listProducts()).contains(productType)) {
                throw new IllegalArgumentException("specified productType [ " + productType +
                        "] does not exist, use product ls to see available products");
            }
        }
        if (GSCtlUtils.paramIsNotSet(productVersion)) {
            productVersion = GSCtlUtils.getVersion();
        } else {
            // A given version is accepted if either listing contains it, listVersions(false) or
            // listVersions(true).
            if (!GSCtlUtils.listVersions(false).contains(productVersion) && !GSCtlUtils.listVersions(true).contains(productVersion)) {
                throw new IllegalArgumentException("specified productVersion [ " + productVersion +
                        "] does not exist, use version ls to see available versions");
            }
        }

        // Any url starting with http, including https, is used as is and not checked. Other values
        // are taken as paths in the current repository, so app.jar becomes the repository URL plus
        // /app.jar, and that URL is validated.
        if (!url.startsWith("http")) {
            url = GSCtlUtils.getGsctlYaml().getCurrentRepository() + "/" + url;
            // verify url
            HTTPUtils.validateUrl(url);
        }


    }

    /**
     * Registers the pu dashboard for every service; for stateful services it also polls the
     * manager for the service's spaces and adds one space dashboard per name.
     */
    private void addGrafanaDashboards(Hosts hosts, String puName, boolean stateful) throws IOException, NomadException, GSCtlException, InterruptedException {
        String puJsonDoc = getPuDashboardJsonAsString(puName);
        String grafanaUrl = NomadUtils.getGrafanaUrl(hosts);
        GrafanaUtils.addDashboardToGrafanaDb(grafanaUrl, puJsonDoc);
        if (stateful) {
            boolean foundSpace = false;
            ProgressTracker tracker = new ProgressTracker(30000, 1000, "All instances of service " + puName + " are up but no spaces were found");

            // poll the manager until the service's spaces are reported
            while (!foundSpace) {
                List<String> spaces = GSCtlUtils.getPuSpaces(puName, NomadUtils.getManagerUrl(hosts));
                // Any non-null list ends the loop, even an empty one, which adds no space
                // dashboards. While the list is null, the tracker gets false on each pass, since
                // no progress is measured.
                if (spaces != null) {
                    foundSpace = true;
                    for (String spaceName : spaces) {
                        String spaceJsonDoc = getSpaceDashboardJsonAsString(spaceName);
                        GrafanaUtils.addDashboardToGrafanaDb(grafanaUrl, spaceJsonDoc);
                    }
                }
                tracker.onIteration(false);
            }
        }
    }

    /**
     * Polls GET managerUrl/v2/pus and, for the entry with this name, compares the size of its
     * instances array to its topology. The loop itself ends only on a match, so any other exit
     * comes from the tracker or an exception.
     */
    private void waitForPuInstances(String puName, String managerUrl, boolean stateful) throws IOException, GSCtlException, InterruptedException {
        boolean intact = false;
        boolean progressed = false;
        int instancesCount = 0;
        ProgressTracker tracker = new ProgressTracker(300000, 1000, "Timed out while waiting for " + puName + " instances");
        while (!intact) {
            JsonElement response = HTTPUtils.get(managerUrl + "/v2/pus", null);
            if (response != null) {
                JsonArray pus = response.getAsJsonArray();
                for (JsonElement jsonElement : pus) {
                    JsonObject pu = jsonElement.getAsJsonObject();
                    if (pu.get("name").getAsString().equals(puName)) {
                        int expectedInstances;
                        JsonObject topology = pu.get("topology").getAsJsonObject();
                        if (stateful) {
                            int partitions = topology.get("partitions").getAsInt();
                            int backups = topology.get("backupsPerPartition").getAsInt();
                            // Counts a primary plus its backups per partition, so 2 partitions
                            // with 1 backup each expect 4 instances.
                            expectedInstances = partitions * (backups + 1);
                        } else {
                            expectedInstances = topology.get("instances").getAsInt();
                        }

                        int size = pu.get("instances").getAsJsonArray().size();
                        // True only when the count changed since the last poll, telling the
                        // tracker the service is still coming up. When the service is absent from
                        // the response, the previous value is passed again.
                        progressed = size != instancesCount;
                        instancesCount = size;
                        intact = instancesCount == expectedInstances;
                        break;
                    }
                }
            }
            tracker.onIteration(progressed);
        }
    }

}
