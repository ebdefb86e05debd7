/*
 * Provisions a cluster from the cluster and services files, installs Nomad agents on its hosts,
 * and then submits built-in service jobs to Nomad, all driven from execute. The order is fixed:
 * check files and options, read both models, check their contents, persist fresh state files, let
 * each cluster component set up its resources and instances, reload that state, install software,
 * bootstrap Nomad ACLs, start the API job, upload configuration, and run the built-in jobs.
 * Instance fields carry state between these steps, so each private method assumes the earlier ones
 * have already run. Job definitions are rendered from StringTemplate group files on the classpath
 * and submitted through NomadUtils.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ACLToken;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.GsctlConfig;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.JobDescription;
import com.mileren.cli.model.NomadMachine;
import com.mileren.cli.model.Pair;
import com.mileren.cli.model.Volume;
import com.mileren.cli.model.service.Persistency;
import com.mileren.cli.model.service.Service;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.cli.utils.gsctl.ResourceUtil;
import com.mileren.internal.version.PlatformVersion;
import com.hashicorp.nomad.javasdk.NomadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mileren.cli.CliCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

import picocli.CommandLine;

/**
 * Picocli command named "create"; picocli fills the annotated option fields below when it parses
 * the command line, before execute is called.
 */
@CommandLine.Command(
        name = "create",
        header = "Provision and install MileRen ElasticGrid cluster")
public class CreateCommand extends CliCommand {

    /**
     * Logs failures that are reported but not rethrown, such as a private key that could not be
     * stored or an error while pausing between bootstrap attempts.
     */
    private static final Logger logger = LoggerFactory.getLogger(CreateCommand.class);

    /**
     * When set, the cluster file records one manager instead of three, and the manager, Zeppelin
     * and Kafka templates get a one-entry manager index list.
     */
    @CommandLine.Option(names = "--dev",
            description = "Run single manager cluster")
    private boolean devMode;

    /**
     * When set, the gsctl-api and manager templates get JDWP agent arguments on ports 5555 and
     * 6666 instead of an empty string.
     */
    @CommandLine.Option(names = "--debug", hidden = true,
            description = "Run gsctl-api with debugger")
    private boolean debug;

    /**
     * Compared case-insensitively with "insightedge" to decide on Zeppelin. When not given,
     * validate fills it from GSCtlUtils.getProductType(). It also selects the download URL and
     * folder name for the manager and Zeppelin templates.
     */
    @CommandLine.Option(names = "--product", description = "Product to deploy - xap / insightedge")
    private String productType;

    /**
     * Filled by validate from GSCtlUtils.getVersion() when not given, and used with productType
     * for the build URL and folder name. The versionTag template attributes call
     * GSCtlUtils.getVersion() directly instead of reading this field.
     */
    @CommandLine.Option(names = "--version", description = "Product version to deploy")
    private String productVersion;

    /**
     * Broker count passed to the Kafka template. A value of zero or less skips the Kafka job even
     * when the service is enabled.
     */
    @CommandLine.Option(names = "--kafka", description = "Number of kafka brokers to create", defaultValue = "1")
    private int kafkaCount;

    /**
     * When given, this path replaces the default services file and is also recorded in the dynamic
     * resources model. When null, the path comes from GSCtlUtils.getServicesFile().
     */
    @CommandLine.Option(names = "--services", description = "A Path to services yaml", paramLabel = "<servicesFilePath>")
    private String providedServicesFilePath;

    /**
     * Set by setFromImport. When true, execute stops after uploading configuration and runs no
     * built-in jobs.
     */
    private boolean fromImport = false;

    /**
     * Shared mapper for reading and writing every state file this class touches.
     */
    private final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();

    /**
     * These paths and models are assigned during execute and read by the later private methods.
     * Partway through, updateResources replaces clusterYaml, hosts and dynamicResources with their
     * on-disk copies.
     */
    private Path clusterFilePath;
    private Path servicesFilePath;
    private Path dynamicResourcesFilePath;
    private ClusterDynamicResources dynamicResources;
    private ClusterYaml clusterYaml;
    private ServicesYaml servicesYaml;
    private Hosts hosts;
    /**
     * validateServicesInput fills these with component names and flattened profile names from the
     * cluster model, keeping duplicates. validateTargetComponents and validateTargetProfileNames
     * then look names up in them.
     */
    private List<String> componentsNames;
    private List<String> profileNames;

    /**
     * Checks file-system preconditions before anything is written, and fills missing product
     * options. servicesFilePath must already be set; execute does this just before the call. The
     * .gsctl directory must exist, must not yet hold resources.yaml, and may hold at most one
     * entry: a listing of two names fails and a listing of one passes. Each failure is printed to
     * the console and raised as IllegalArgumentException.
     */
    private void validate(Console console) throws Exception {
        console.beginStep("Validating", "");
        this.clusterFilePath = GSCtlUtils.getClusterFile();
        if (!clusterFilePath.toFile().exists()) {
            console.error("Unable to find cluster.yaml file, please check file exists");
            throw new IllegalArgumentException("Unable to find cluster.yaml file, please check file exists");
        }
        if (!servicesFilePath.toFile().exists()) {
            console.error("Unable to find services.yaml file, please check file exists");
            throw new IllegalArgumentException("Unable to find services.yaml file, please check file exists");
        }
        Path gsctlDir = GSCtlUtils.getGsctlDir();
        if (!gsctlDir.toFile().exists()) {
            console.error("Unable to find " + gsctlDir.toString());
            throw new IllegalArgumentException("Unable to find " + gsctlDir.toString());
        }
        dynamicResourcesFilePath = gsctlDir.resolve("resources.yaml");
        if (dynamicResourcesFilePath.toFile().exists()) {
            console.error("Dynamic resources file exists " + dynamicResourcesFilePath.toAbsolutePath().toString());
            throw new IllegalArgumentException("Dynamic resources file exists " + dynamicResourcesFilePath.toAbsolutePath().toString());
        }
        // File.list returns null when the path cannot be listed as a directory; the null guard
        // lets that case pass on to the later steps.
        String[] gsctlDirContent = gsctlDir.toFile().list();
        if (gsctlDirContent != null && gsctlDirContent.length > 1) {
            console.error(".gsctl directory is not empty");
            throw new IllegalArgumentException(".gsctl directory is not empty");
        }

        // Options left unset on the command line fall back to the values GSCtlUtils reports, so
        // the template builders later have a product type and version to pass on.
        if (GSCtlUtils.paramIsNotSet(productType)) {
            productType = GSCtlUtils.getProductType();
        }
        if (GSCtlUtils.paramIsNotSet(productVersion)) {
            productVersion = GSCtlUtils.getVersion();
        }
    }

    /**
     * Normalizes the services model and cross-checks it against the cluster model. It first
     * captures component, profile and volume names, then gathers the volumes named by service
     * entries that have constraints and volumes. That gathering runs before the null-filling loop,
     * which is why it carries its own null checks. Each listed service with no body becomes new
     * Service(false). In the others, null volume, component and profile lists become empty lists,
     * and more than one volume is rejected. Referenced volumes must then exist and be used once
     * each, before each built-in service is checked.
     */
    private void validateServicesInput(Console console, ServicesYaml servicesYaml) {
        componentsNames = clusterYaml.getClusterComponents().stream().map(ClusterComponent::getName).collect(Collectors.toList());
        profileNames = clusterYaml.getClusterComponents().stream().map(ClusterComponent::getProfileNames).flatMap(Collection::stream).collect(Collectors.toList());
        // Flattens every component's volume list into one list of names, keeping duplicates.
        List<String> volumesNamesInClusterYaml = clusterYaml.getClusterComponents().stream()
                .map(component -> component.getVolumesList().stream()
                        .map(Volume::getName).collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        List<String> volumesNamesInServicesYaml = servicesYaml.getBuiltInServices().getServices().stream().filter(entry -> entry.getValue() != null && entry.getValue().getConstraints() != null
                        && entry.getValue().getConstraints().getPersistency().getVolumes() != null)
                .map(entry -> entry.getValue().getConstraints().getPersistency().getVolumes()).flatMap(Collection::stream).collect(Collectors.toList());
        List<Pair<String, Service>> services = servicesYaml.getBuiltInServices().getServices();
        for (Pair<String, Service> service : services) {
            if (service.getValue() == null) {
                service.setValue(new Service(false));
            } else {
                if (service.getValue().getConstraints().getPersistency().getVolumes() == null) {
                    service.getValue().getConstraints().getPersistency().setVolumes(Collections.emptyList());
                }
                if (service.getValue().getConstraints().getTargetComponents() == null) {
                    service.getValue().getConstraints().setTargetComponents(Collections.emptyList());
                }
                if (service.getValue().getConstraints().getTargetProfiles() == null) {
                    service.getValue().getConstraints().setTargetProfiles(Collections.emptyList());
                }
                // A service may name zero or one volume: ["v1"] passes and ["v1","v2"] fails.
                if (service.getValue().getConstraints().getPersistency().getVolumes().size() > 1) {
                    console.error("Each service can use only single volume");
                    throw new IllegalArgumentException("Each service can use only single volume");
                }
            }
        }
        // A volume name used by a service but defined on no component in the cluster model fails
        // here.
        for (String volumeName : volumesNamesInServicesYaml) {
            if (!volumesNamesInClusterYaml.contains(volumeName)) {
                console.error("Volume: " + volumeName + " doesn't exist in clusterYaml.");
                throw new IllegalArgumentException("Volume: " + volumeName + " doesn't exist in clusterYaml.");
            }
        }
        // Detects duplicates by comparing the list size with its set size: ["a","b","a"] has size
        // 3 but its set has size 2, so it is rejected.
        if (volumesNamesInServicesYaml.size() > (new HashSet<>(volumesNamesInServicesYaml)).size()) {
            console.error("Each ebs must be used only once");
            throw new IllegalArgumentException("Each ebs must be used only once");
        }
        // Each built-in validator does nothing when its service is disabled. They run after
        // componentsNames and profileNames are filled, because the target checks read them.
        validateGrafana(console, servicesYaml.getBuiltInServices().getGrafana());
        validateInfluxDB(console, servicesYaml.getBuiltInServices().getInfluxDB());
        validateManager(console, servicesYaml.getBuiltInServices().getManager());
        validateTelegraf(console, servicesYaml.getBuiltInServices().getTelegraf());
        validateKafka(console, servicesYaml.getBuiltInServices().getKafka());
        validateZipkin(console, servicesYaml.getBuiltInServices().getZipkin());
        validateZeppelin(console, servicesYaml.getBuiltInServices().getZeppelin());
        validateMongoDB(console, servicesYaml.getBuiltInServices().getMongodb());
        validatePostgreSQL(console, servicesYaml.getBuiltInServices().getPostgreSQL());

    }

    /**
     * PostgreSQL may target known components and profiles but must leave persistency off. Like
     * most validators below, it expects an enabled service to carry constraints with a persistency
     * section.
     */
    private void validatePostgreSQL(Console console, Service postgreSQL) {
        if (postgreSQL.isEnabled()) {
            console.setSubTask("Validating PostgreSQL");
            validateTargetComponents(console, postgreSQL.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, postgreSQL.getConstraints().getTargetProfiles());
            if (postgreSQL.getConstraints().getPersistency().isEnabled()) {
                console.error("PostgreSQL does not support persistency");
                throw new IllegalArgumentException("PostgreSQL does not support persistency");
            }
        }
    }

    /**
     * Grafana accepts persistency; validateVolumes then checks that exactly one of volumes or
     * sticky mode was chosen.
     */
    private void validateGrafana(Console console, Service grafana) {
        if (grafana.isEnabled()) {
            console.setSubTask("Validating Grafana");
            validateTargetComponents(console, grafana.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, grafana.getConstraints().getTargetProfiles());
            validateVolumes(console, grafana.getConstraints().getPersistency());
        }
    }

    /**
     * Kafka: targets must name known components and profiles, and persistency is rejected.
     */
    private void validateKafka(Console console, Service kafka) {
        if (kafka.isEnabled()) {
            console.setSubTask("Validating Kafka");
            validateTargetComponents(console, kafka.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, kafka.getConstraints().getTargetProfiles());
            if (kafka.getConstraints().getPersistency().isEnabled()) {
                console.error("Kafka does not support persistency");
                throw new IllegalArgumentException("Kafka does not support persistency");
            }
        }
    }

    /**
     * Zeppelin is validated whenever enabled, although execute deploys it only for the insightedge
     * product.
     */
    private void validateZeppelin(Console console, Service zeppelin) {
        if (zeppelin.isEnabled()) {
            console.setSubTask("Validating Zeppelin");
            validateTargetComponents(console, zeppelin.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, zeppelin.getConstraints().getTargetProfiles());
            if (zeppelin.getConstraints().getPersistency().isEnabled()) {
                console.error("Zeppelin does not support persistency");
                throw new IllegalArgumentException("Zeppelin does not support persistency");
            }
        }
    }

    /**
     * MongoDB accepts constraints only in wildcard form, and tolerates null constraints, lists and
     * persistency. A target list passes only when null or exactly ["*"]. ["*"] passes, ["*","a"]
     * fails on size, ["a"] fails for lacking "*", and an empty list fails because it does not
     * contain "*". Enabled persistency is rejected.
     */
    private void validateMongoDB(Console console, Service mongodb) {
        if (mongodb.isEnabled()) {
            console.setSubTask("Validating MongoDB");
            if (mongodb.getConstraints() != null) {
                List<String> targetComponents = mongodb.getConstraints().getTargetComponents();
                if (targetComponents != null && (targetComponents.size() > 1 || !targetComponents.contains("*"))) {
                    console.error("MongoDB service doesn't support constraints" + targetComponents);
                    throw new IllegalArgumentException("MongoDB service doesn't support constraints");
                }
                List<String> targetProfiles = mongodb.getConstraints().getTargetProfiles();
                if (targetProfiles != null && (targetProfiles.size() > 1 || !targetProfiles.contains("*"))) {
                    console.error("MongoDB service doesn't support constraints");
                    throw new IllegalArgumentException("MongoDB service doesn't support constraints");
                }
                Persistency persistency = mongodb.getConstraints().getPersistency();
                if (persistency != null && persistency.isEnabled()) {
                    console.error("MongoDB does not support persistency");
                    throw new IllegalArgumentException("MongoDB does not support persistency");
                }
            }
        }
    }

    /**
     * Zipkin: targets must name known components and profiles, and persistency is rejected.
     */
    private void validateZipkin(Console console, Service zipkin) {
        if (zipkin.isEnabled()) {
            console.setSubTask("Validating Zipkin");
            validateTargetComponents(console, zipkin.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, zipkin.getConstraints().getTargetProfiles());
            if (zipkin.getConstraints().getPersistency().isEnabled()) {
                console.error("Zipkin does not support persistency");
                throw new IllegalArgumentException("Zipkin does not support persistency");
            }
        }
    }

    /**
     * Telegraf: targets are checked, and enabled persistency is rejected with a message pointing
     * to InfluxDB.
     */
    private void validateTelegraf(Console console, Service telegraf) {
        if (telegraf.isEnabled()) {
            console.setSubTask("Validating Telegraf");
            validateTargetComponents(console, telegraf.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, telegraf.getConstraints().getTargetProfiles());
            if (telegraf.getConstraints().getPersistency().isEnabled()) {
                console.error("Telegraf does not support persistency, you should enable influxdb instead");
                throw new IllegalArgumentException("Telegraf does not support persistency, you should enable influxdb instead");
            }
        }
    }

    /**
     * Manager: targets must name known components and profiles, and persistency is rejected.
     */
    private void validateManager(Console console, Service manager) {
        if (manager.isEnabled()) {
            console.setSubTask("Validating Manager");
            validateTargetComponents(console, manager.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, manager.getConstraints().getTargetProfiles());
            if (manager.getConstraints().getPersistency().isEnabled()) {
                console.error("Manager does not support persistency");
                throw new IllegalArgumentException("Manager does not support persistency");
            }
        }
    }


    /**
     * InfluxDB, like Grafana, allows persistency subject to validateVolumes.
     */
    private void validateInfluxDB(Console console, Service influxDB) {
        if (influxDB.isEnabled()) {
            console.setSubTask("Validating InfluxDB");
            validateTargetComponents(console, influxDB.getConstraints().getTargetComponents());
            validateTargetProfileNames(console, influxDB.getConstraints().getTargetProfiles());
            validateVolumes(console, influxDB.getConstraints().getPersistency());
        }
    }

    /**
     * Enabled persistency needs exactly one mode, named volumes or sticky. Enabled with ["v1"] and
     * sticky fails; enabled with no volumes and not sticky fails; the other two combinations pass.
     * Disabled persistency is not checked. getVolumes() must return a non-null list here.
     */
    private void validateVolumes(Console console, Persistency persistency) {
        if (persistency.isEnabled()) {
            if (!persistency.getVolumes().isEmpty()) {
                if (persistency.isSticky()) {
                    console.error("Using sticky mode and specifying volumes is not allowed, please choose one of them");
                    throw new IllegalArgumentException("Using sticky mode and specifying volumes is not allowed, please choose one of them");
                }
            } else {
                if (!persistency.isSticky()) {
                    console.error("When Enabling persistency mode You must choose between specifying Volumes or enabling sticky mode");
                    throw new IllegalArgumentException("When Enabling persistency mode You must choose between specifying Volumes or enabling sticky mode");
                }
            }
        }
    }

    /**
     * Every target must be "*" or a profile name from the cluster model, and an empty list passes.
     * profileNames must already be filled by validateServicesInput.
     */
    private void validateTargetProfileNames(Console console, List<String> targetProfileNames) {
        for (String target : targetProfileNames) {
            if (!target.equals("*")) {
                if (!profileNames.contains(target)) {
                    console.error("Unable to find profile name: " + target);
                    throw new IllegalArgumentException("Unable to find profile name: " + target);
                }
            }
        }
    }

    /**
     * Same rule for component names: "*" is skipped and any other entry must match a component
     * name. The list itself must be non-null.
     */
    private void validateTargetComponents(Console console, List<String> targetComponents) {
        for (String target : targetComponents) {
            if (!target.equals("*")) {
                if (!componentsNames.contains(target)) {
                    console.error("Unable to find targeted component: " + target);
                    throw new IllegalArgumentException("Unable to find targeted component: " + target);
                }
            }
        }
    }

    /**
     * Validates the cluster model. A name is required, each component validates itself, component
     * names must be unique, master counts must add up to exactly 3, and worker counts must not add
     * up to zero. The master total is required to be 3 whatever the dev flag says; dev mode only
     * changes the manager count.
     */
    private void validateProvisionInput(Console console, ClusterYaml clusterYaml) throws FileNotFoundException {
        console.setSubTask("provision file");

        if (clusterYaml.getClusterName() == null) {
            console.error("name must be set");
            throw new IllegalArgumentException("name must be set");
        }

        for (ClusterComponent component : clusterYaml.getClusterComponents()) {
            component.validateInput(console);
        }

        List<String> names = clusterYaml.getClusterComponents().stream()
                .map(ClusterComponent::getName)
                .collect(Collectors.toList());

        // Counts each name and keeps those seen more than once: ["a","b","a"] groups to {a=2,
        // b=1}, leaving ["a"].
        List<String> duplicates = names.stream()
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (!duplicates.isEmpty()) {
            console.error("names must be unique");
            throw new IllegalArgumentException("names must be unique");
        }

        // Summed across components, so masters of 2 and 1 give 3 and pass, while 2 and 2 give 4
        // and fail.
        int mastersCount = clusterYaml.getClusterComponents().stream().mapToInt(ClusterComponent::getMastersCount).sum();

        if (mastersCount != 3) {
            console.error("Total masters count should be 3");
            throw new IllegalArgumentException("Total masters count should be 3");
        }

        int workersCount = clusterYaml.getClusterComponents().stream().mapToInt(ClusterComponent::getWorkersCount).sum();

        // Only a zero total fails; workers of 0 and 2 across two components give 2 and pass.
        if (workersCount == 0) {
            console.error("Workers count can't be zero");
            throw new IllegalArgumentException("Workers count can't be zero");
        }
    }

    /**
     * Runs the whole create flow in order, and each step relies on files or fields written by the
     * ones before it. try-with-resources closes the console. The finally block shuts down the
     * single-thread executor used for host installation, even when a step throws.
     */
    @Override
    public void execute() throws Exception {
        try (Console console = new ConsoleBuilder("Creating cluster").build()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                Path gsctlDir = GSCtlUtils.getGsctlDir();
                // Old installation archives are removed before validate counts the directory
                // entries, so they do not count against its limit.
                deleteOldInstallationFiles(gsctlDir);

                this.clusterFilePath = GSCtlUtils.getClusterFile();
                // servicesFilePath must be set here, because validate checks that it exists.
                this.servicesFilePath = providedServicesFilePath == null ? GSCtlUtils.getServicesFile() : Paths.get(providedServicesFilePath);

                // When the cluster file is missing, InitCommand is run; validate then checks again
                // and fails if the file still does not exist.
                if (!clusterFilePath.toFile().exists()) {
                    new InitCommand().execute();
                }
                validate(console);
                // Both files are read only after validate has confirmed that they exist.
                clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);
                servicesYaml = objectMapper.readValue(servicesFilePath.toFile(), ServicesYaml.class);
                validateProvisionInput(console, clusterYaml);
                validateServicesInput(console, servicesYaml);
                // Fresh dynamic resources are written before components are set up; validate has
                // already refused to continue when resources.yaml was present.
                dynamicResources = new ClusterDynamicResources();
                if (providedServicesFilePath != null) {
                    dynamicResources.setServicesYamlPath(providedServicesFilePath);
                }
                dynamicResourcesFilePath = GSCtlUtils.getDynamicResourcesFilePath();
                GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);
                // Files.copy without options throws FileAlreadyExistsException when the target
                // exists. The copy is taken before the manager count is written, and
                // uploadConfiguration later stores it as the original cluster model.
                Files.copy(clusterFilePath, GSCtlUtils.getOriginalProvisionFile());
                Path hostsFilePath = GSCtlUtils.getHostsFile();
                // An empty hosts model is persisted as the starting state for the setup calls
                // below.
                hosts = new Hosts();
                GSCtlUtils.persistChanges(hosts, hostsFilePath, objectMapper);
                // Dev mode sets one MileRen manager instead of three; the same choice sets
                // managersCount in runBuiltInJobs.
                clusterYaml.setGsManagers(devMode ? 1 : 3);
                // Persisted so the cluster file on disk carries the manager count before
                // components are set up.
                GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                // Each component sets up resources, then masters, then workers, finishing all
                // three before the next component starts.
                for (ClusterComponent clusterComponent : clusterYaml.getClusterComponents()) {
                    clusterComponent.setupResources(console);
                    clusterComponent.setupMasterInstances(console);
                    clusterComponent.setupWorkerInstances(console);
                }

                // Reloads from disk, so later steps use whatever the setup calls persisted rather
                // than the models built in memory above.
                updateResources();

                // Keys are component names and values are key-file paths relative to the work
                // directory. The map is used to build machines here and again in
                // uploadConfiguration.
                Map<String, Path> pemPathsMap = new HashMap<>();
                Map<String, List<String>> nameAndPrivateIps = GSCtlUtils.getMapOfNameAndPrivateIps(this.clusterYaml, this.hosts);
                for (ClusterComponent component : clusterYaml.getClusterComponents()) {
                    // For each component, GSCtlUtils builds an IP list from nameAndPrivateIps with
                    // this component's name as the excluded key. A non-empty list goes to
                    // addInboundRules; an empty one skips the call.
                    List<String> filteredPublicIps = GSCtlUtils.getListOfIpsWithoutSpecifiedKey(nameAndPrivateIps, component.getName());
                    if (!filteredPublicIps.isEmpty()) {
                        component.addInboundRules(filteredPublicIps);
                    }

                    pemPathsMap.put(component.getName(), GSCtlUtils.getWorkDir().
                            relativize(GSCtlUtils.resolvePemFileLocation(component.getName(), dynamicResources, clusterYaml)));
                }
                final String members = String.join(" ",
                        io.vavr.collection.List.ofAll(hosts.getMasters())
                                .appendAll(hosts.getWorkers())
                                .map(GSInstance::getPrivateIp)
                                .toJavaList());

                // Workers become CLIENT machines and masters become SERVER machines. The combined
                // list puts masters first, so head() is the first master; an empty vavr list would
                // make head() throw.
                final io.vavr.collection.List<NomadMachine> workersTuples = io.vavr.collection.List.ofAll(hosts.getWorkers())
                        .map(host -> {
                            Path pemPath = pemPathsMap.get(host.getComponentName());
                            return new NomadMachine(NomadMachine.Mode.CLIENT, members, host, host.getUserName(), pemPath, null);
                        });

                final io.vavr.collection.List<NomadMachine> remoteMachines = io.vavr.collection.List.ofAll(hosts.getMasters())
                        .map(host -> {
                            Path pemPath = pemPathsMap.get(host.getComponentName());
                            return new NomadMachine(NomadMachine.Mode.SERVER, members, host, host.getUserName(), pemPath, null);
                        })
                        .appendAll(workersTuples);

                console.beginStep("Installing software", "");
                // Installs on all machines through the single-thread executor, passing the first
                // master separately as the head machine.
                GSCtlUtils.installOnHosts(console, remoteMachines.head(), remoteMachines, executor, true);

                console.setSubTask("Waiting for cluster to be ready");
                // The first master's public IP serves as the Nomad server address throughout this
                // command.
                String nomadServerIP = hosts.getMasters().get(0).getPublicIp();

                // Waits for Nomad to respond before ACL bootstrap is attempted; the bootstrap step
                // still retries on its own.
                NomadUtils.awaitNomadServer(nomadServerIP, 300_000);
                String bootstrapToken = bootstrapNomadAndStoreTokens();
                String nomadUrl = NomadUtils.getNomadServerUrl(hosts, true);
                console.beginStep("Cluster is ready, Nomad   UI: " + nomadUrl, "");
                console.beginStep("                  Nomad   Token: " + bootstrapToken, "");
                console.beginStep("Consul  is ready, Consul  UI: " + NomadUtils.getConsulUrl(hosts, true), "");
                console.beginStep("Vault   is ready, Vault   UI: " + GSCtlUtils.getVaultUrl(hosts), "");
                console.beginStep("                  Vault   Token: " + GSCtlUtils.getVaultData().getVaultToken(), "");

                // Each component contributes job descriptions mapped to volume job definitions,
                // plus HCL texts keyed by name. Collectors.toMap throws IllegalStateException if
                // two components produce the same key. Both maps are used only by runBuiltInJobs.
                Map<JobDescription, String> pluginJobs = clusterYaml.getClusterComponents()
                        .stream().map(ClusterComponent::constructVolumesJobsConfigMap)
                        .flatMap(map -> map.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                Map<String, String> volumeHCLs = clusterYaml.getClusterComponents()
                        .stream().map(ClusterComponent::constructVolumeHCLs)
                        .flatMap(map -> map.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                //create and run the gs-ctl-api nomad job
                console.beginStep("Starting GSCTL API", "");
                // The API job is started and waited for before its URL is read and configuration
                // is uploaded to it.
                runGsctlApi(console, hosts, debug);
                String gsctlServerUrl = NomadUtils.getGsctlServerUrl(hosts);
                console.rewriteStep("GSCTL API  is ready, " + gsctlServerUrl);

                uploadConfiguration(gsctlServerUrl, pemPathsMap);

                if (!fromImport) {
                    // Zeppelin runs only for the insightedge product, compared without case, and
                    // only when the services model enables it. The same flag decides whether its
                    // URL is printed.
                    boolean zeppelin = productType.equalsIgnoreCase("insightedge") && servicesYaml.getBuiltInServices().getZeppelin().isEnabled();
                    console.beginStep("Install builtin jobs", "");
                    runBuiltInJobs(console, hosts, zeppelin, bootstrapToken, remoteMachines.head(), pluginJobs, volumeHCLs);

                    // URLs are printed only for enabled services, after runBuiltInJobs has waited
                    // for all their jobs.
                    if (servicesYaml.getBuiltInServices().getManager().isEnabled()) {
                        console.beginStep("Manager is ready, Manager UI: " + NomadUtils.getManagerUrl(hosts, servicesYaml), ""
                        );
                    }
                    if (servicesYaml.getBuiltInServices().getGrafana().isEnabled()) {
                        console.beginStep("Grafana is ready, Grafana UI: " + NomadUtils.getGrafanaUrl(hosts), "");
                    }
                    if (servicesYaml.getBuiltInServices().getZipkin().isEnabled()) {
                        console.beginStep("Zipkin  is ready, Zipkin  UI: " + NomadUtils.getZipkin(hosts), "");
                    }
                    if (zeppelin) {
                        console.beginStep("Zeppelin is ready, Zeppelin UI:" + NomadUtils.getZeppelinUrl(hosts), "");
                    }
                }

            } finally {
                // shutdownNow also interrupts any task still running, for example after an
                // exception during installation.
                executor.shutdownNow();
            }
        }
    }

    /**
     * Writes the CLI config file and hands every piece of cluster state to GsctlDataHelper. The
     * config uses the first public IP from hosts.getAll() as the primary server and lists all of
     * them; an empty host list makes servers.get(0) throw. The original cluster model is reread
     * from the copy taken before the manager count changed. A failure to store one component's
     * private key is logged, and the remaining keys are still stored. Finally the pem paths are
     * stored as strings, for example "keys/a.pem" for component a.
     */
    private void uploadConfiguration(String gsctlServerUrl, Map<String, Path> pemPathsMap) throws IOException, GSCtlException {
        final File gsctlConfigFile = GSCtlUtils.getGsctlCliConfigFile().toFile();
        List<String> servers = hosts.getAll().stream().map(GSInstance::getPublicIp).collect(Collectors.toList());
        GsctlConfig gsctlConfig = new GsctlConfig(gsctlServerUrl, servers.get(0), servers);
        objectMapper.writeValue(gsctlConfigFile, gsctlConfig);
        GsctlDataHelper.updateHosts(hosts);
        GsctlDataHelper.updateClusterDynamicResource(dynamicResources);
        GsctlDataHelper.updateClusterYaml(clusterYaml);
        GsctlDataHelper.storeClusterYamlOrg(objectMapper.readValue(GSCtlUtils.getOriginalProvisionFile().toFile(), ClusterYaml.class));
        GsctlDataHelper.storeServicesYaml(servicesYaml);
        GsctlDataHelper.storeGsctl(GSCtlUtils.getGsctlYaml());
        GsctlDataHelper.storeNomadToken(NomadUtils.getRootToken());
        GsctlDataHelper.storeVaultData(GSCtlUtils.getVaultData());
        pemPathsMap.forEach((componentName, keyPath) -> {
            try {
                GsctlDataHelper.storePrivateKey(componentName, keyPath);
            } catch (Exception e) {
                logger.error("Failed to store private key for component " + componentName);
            }
        });
        Map<String, String> pemPathsMapString = new HashMap<>();
        pemPathsMap.forEach((k, v) -> {
            String s = pemPathsMapString.put(k, v.toString());
        });
        GsctlDataHelper.storePemPaths(pemPathsMapString);
    }


    /**
     * Rereads the cluster, hosts and dynamic resources files, replacing the three fields. A
     * missing or unreadable file raises IOException.
     */
    private void updateResources() throws IOException {
        Path resourcesFile = GSCtlUtils.getDynamicResourcesFilePath();
        this.clusterYaml = objectMapper.readValue(GSCtlUtils.getClusterFile().toFile(), ClusterYaml.class);
        this.hosts = objectMapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);
        this.dynamicResources = objectMapper.readValue(resourcesFile.toFile(), ClusterDynamicResources.class);
    }

    private void deleteOldInstallationFiles(Path gsctlDir) {
        // the filter only visits each entry to delete old installation archives; nothing is collected
        gsctlDir.toFile().listFiles(file -> {
            // Matches names such as "installation-2.zip"; the boolean returned by delete is not
            // checked.
            if (file.getName().startsWith("installation") && file.getName().endsWith(".zip")) {
                file.delete();
            }
            return false;
        });
    }

    /**
     * Submits the gsctl-api job to the first master's Nomad server and blocks until its allocation
     * runs. It waits for the server again before submitting.
     */
    private void runGsctlApi(Console console, Hosts hosts, boolean debug) throws Exception {
        String nomadServerIP = hosts.getMasters().get(0).getPublicIp();
        List<JobDescription> descriptions = new ArrayList<>();

        NomadUtils.awaitNomadServer(nomadServerIP, 300_000);

        NomadUtils.runJob(nomadServerIP, getGsctlServerJsonAsString(GSCtlUtils.getGsctlYaml().getSelfUrl(), debug));
        descriptions.add(new JobDescription("gsctl-api", "server", JobDescription.Type.SERVICE, false));
        waitForJobs(console, nomadServerIP, descriptions);
    }

    /**
     * Submits the built-in jobs in batches and waits for each batch before the next. Volume plugin
     * jobs go first and their volumes are registered. InfluxDB runs alone, then Telegraf and
     * Zipkin together, then Manager, Grafana, Zeppelin, Kafka, MongoDB and PostgreSQL together.
     * One descriptions list is reused, and each wait clears it, so every batch names only its own
     * jobs.
     */
    private void runBuiltInJobs(Console console, Hosts hosts, boolean zeppelin, String bootstrapToken,
                                NomadMachine firstMachine, Map<JobDescription, String> pluginJobs, Map<String, String> volumeHCLs) throws Exception {
        String nomadServerIP = hosts.getMasters().get(0).getPublicIp();

        for (String job : pluginJobs.values()) {
            NomadUtils.runJob(nomadServerIP, job);
        }
        List<JobDescription> descriptions = new ArrayList<>();
        // Plugin allocations must be running before registerVolumes. The list is cleared by hand
        // because assertRunningAllocations is called directly here rather than through
        // waitForJobs.
        if (!pluginJobs.isEmpty()) {
            descriptions.addAll(pluginJobs.keySet());
            NomadUtils.assertRunningAllocations(console, nomadServerIP, descriptions, 300_000L);
            GSCtlUtils.registerVolumes(console, firstMachine, volumeHCLs, bootstrapToken);
            descriptions.clear();
        }

        if (servicesYaml.getBuiltInServices().getInfluxDB().isEnabled()) {
            console.setSubTask("influxDB");
            List<String> influxDBTargetComponents = servicesYaml.getBuiltInServices().getInfluxDB().getConstraints().getTargetComponents();
            List<String> influxDBTargetProfiles = servicesYaml.getBuiltInServices().getInfluxDB().getConstraints().getTargetProfiles();
            List<String> influxVolumes = servicesYaml.getBuiltInServices().getInfluxDB().getConstraints().getPersistency().getVolumes();
            Persistency influxPersistency = servicesYaml.getBuiltInServices().getInfluxDB().getConstraints().getPersistency();
            // Sticky mode applies only when there are no named volumes, persistency is enabled and
            // sticky is set; it then uses the fixed name "localVolume". With volumes ["v1"] the
            // flag is false and "v1" is used.
            boolean isStickyInflux = (influxVolumes == null || influxVolumes.isEmpty()) && influxPersistency.isEnabled() && influxPersistency.isSticky();
            if (isStickyInflux) {
                influxVolumes = Collections.singletonList("localVolume");
            }

            // A null list becomes empty so the template builder can call isEmpty().
            influxVolumes = influxVolumes == null ? Collections.emptyList() : influxVolumes;

            NomadUtils.runJob(nomadServerIP, getInfluxDBJsonAsString(influxDBTargetComponents, influxDBTargetProfiles, influxVolumes, isStickyInflux));
            descriptions.add(new JobDescription("influxdb", "influxdb", JobDescription.Type.SERVICE, false, 1));

        }

        // InfluxDB is running before Telegraf and Zipkin are submitted; with InfluxDB disabled,
        // this wait receives an empty list.
        waitForJobs(console, nomadServerIP, descriptions);

        if (servicesYaml.getBuiltInServices().getTelegraf().isEnabled()) {
            console.setSubTask("Telegraf");
            List<String> telegrafTargetComponents = servicesYaml.getBuiltInServices().getTelegraf().getConstraints().getTargetComponents();
            List<String> telegrafTargetProfiles = servicesYaml.getBuiltInServices().getTelegraf().getConstraints().getTargetProfiles();
            NomadUtils.runJob(nomadServerIP, getTelegrafJsonAsString(telegrafTargetComponents, telegrafTargetProfiles));
            descriptions.add(new JobDescription("telegraf", "telegraf", JobDescription.Type.SYSTEM, false));
        }

        if (servicesYaml.getBuiltInServices().getZipkin().isEnabled()) {
            console.setSubTask("Zipkin");
            List<String> zipkinTargetComponents = servicesYaml.getBuiltInServices().getZipkin().getConstraints().getTargetComponents();
            List<String> zipkinTargetProfiles = servicesYaml.getBuiltInServices().getZipkin().getConstraints().getTargetProfiles();
            NomadUtils.runJob(nomadServerIP, getZipkinJsonAsString(zipkinTargetComponents, zipkinTargetProfiles));
            descriptions.add(new JobDescription("zipkin", "zipkin", JobDescription.Type.SERVICE, false));
        }

        waitForJobs(console, nomadServerIP, descriptions);
        // Cast to short for generateList, which feeds the manager, Zeppelin and Kafka templates.
        short managersCount = (short) (devMode ? 1 : 3);

        // Both flags are read once and passed to the manager template, so the manager job is
        // rendered knowing whether Grafana and InfluxDB are deployed.
        boolean isGrafana = servicesYaml.getBuiltInServices().getGrafana().isEnabled();
        boolean isInflux = servicesYaml.getBuiltInServices().getInfluxDB().isEnabled();

        if (servicesYaml.getBuiltInServices().getManager().isEnabled()) {
            console.setSubTask("MileRen Managers");
            List<String> managerTargetComponents = servicesYaml.getBuiltInServices().getManager().getConstraints().getTargetComponents();
            List<String> managerTargetProfiles = servicesYaml.getBuiltInServices().getManager().getConstraints().getTargetProfiles();
            boolean sslEnabled = NomadUtils.isMangerSSLEnabled(servicesYaml);
            NomadUtils.runJob(nomadServerIP, getManagerJsonAsString(managersCount, managerTargetComponents, managerTargetProfiles, debug, isGrafana, isInflux, sslEnabled));
            descriptions.add(new JobDescription("manager", "script", JobDescription.Type.SERVICE, false));
        }

        if (isGrafana) {
            console.setSubTask("Grafana");
            List<String> grafanaTargetComponents = servicesYaml.getBuiltInServices().getGrafana().getConstraints().getTargetComponents();
            List<String> grafanaTargetProfiles = servicesYaml.getBuiltInServices().getGrafana().getConstraints().getTargetProfiles();
            List<String> grafanaVolumes = servicesYaml.getBuiltInServices().getGrafana().getConstraints().getPersistency().getVolumes();
            Persistency grafanaPersistency = servicesYaml.getBuiltInServices().getGrafana().getConstraints().getPersistency();
            // Same sticky rule as for InfluxDB: no volumes, persistency enabled and sticky set
            // turn the list into ["localVolume"].
            boolean isStickyGrafana = (grafanaVolumes == null || grafanaVolumes.isEmpty()) &&
                    grafanaPersistency.isEnabled() && grafanaPersistency.isSticky();

            if (isStickyGrafana) {
                grafanaVolumes = Collections.singletonList("localVolume");
            }

            grafanaVolumes = grafanaVolumes == null ? Collections.emptyList() : grafanaVolumes;

            NomadUtils.runJob(nomadServerIP, getGrafanaJsonAsString(grafanaTargetComponents, grafanaTargetProfiles, grafanaVolumes, isStickyGrafana));
            descriptions.add(new JobDescription("grafana", "grafana", JobDescription.Type.SERVICE, false, 1));
        }

        if (zeppelin) {
            console.setSubTask("Zeppelin");
            List<String> zeppelinTargetComponents = servicesYaml.getBuiltInServices().getZeppelin().getConstraints().getTargetComponents();
            List<String> zeppelinTargetProfiles = servicesYaml.getBuiltInServices().getZeppelin().getConstraints().getTargetProfiles();
            NomadUtils.runJob(nomadServerIP, getZeppelinJsonAsString(managersCount, zeppelinTargetComponents, zeppelinTargetProfiles));
            descriptions.add(new JobDescription("zeppelin", "script", JobDescription.Type.SERVICE, false));
        }

        // Both the CLI count and the services flag must allow Kafka, so --kafka 0 skips it.
        if (kafkaCount > 0 && servicesYaml.getBuiltInServices().getKafka().isEnabled()) {
            console.setSubTask("Kafka");
            List<String> kafkaTargetComponents = servicesYaml.getBuiltInServices().getKafka().getConstraints().getTargetComponents();
            List<String> kafkaTargetProfiles = servicesYaml.getBuiltInServices().getKafka().getConstraints().getTargetProfiles();
            NomadUtils.runJob(nomadServerIP, getKafkaJsonAsString(kafkaCount, managersCount, kafkaTargetComponents, kafkaTargetProfiles));
            descriptions.add(new JobDescription("kafka", "kafka", JobDescription.Type.SERVICE, false));
        }

        // The MongoDB template takes no attributes, so its constraints are only validated, never
        // applied.
        if (servicesYaml.getBuiltInServices().getMongodb().isEnabled()) {
            console.setSubTask("MongoDb");
            NomadUtils.runJob(nomadServerIP, getMongoDbJsonAsString());
            descriptions.add(new JobDescription("mongodb", "script", JobDescription.Type.SERVICE, false));
        }
        if (servicesYaml.getBuiltInServices().getPostgreSQL().isEnabled()) {
            console.setSubTask("PostgreSQL");
            List<String> postgreSQLTargetComponents = servicesYaml.getBuiltInServices().getPostgreSQL().getConstraints().getTargetComponents();
            List<String> postgreSQLTargetProfiles = servicesYaml.getBuiltInServices().getPostgreSQL().getConstraints().getTargetProfiles();
            NomadUtils.runJob(nomadServerIP, getPostgreSQLJsonAsString(postgreSQLTargetComponents, postgreSQLTargetProfiles));
            descriptions.add(new JobDescription("postgresql", "postgresql", JobDescription.Type.SERVICE, false, 1));
        }

        // This final wait covers every job submitted since the previous wait.
        waitForJobs(console, nomadServerIP, descriptions);
    }

    /**
     * Prints the job ids being waited for, for example "influxdb, grafana". It then calls
     * assertRunningAllocations with a 300_000 limit and clears the list for the caller's next
     * batch.
     */
    private void waitForJobs(Console console, String nomadServerIP, List<JobDescription> descriptions) throws GSCtlException {
        String services = descriptions.stream().map(JobDescription::getJobId).collect(Collectors.joining(", "));
        console.setSubTask("Waiting for " + services + " to become available");
        NomadUtils.assertRunningAllocations(console, nomadServerIP, descriptions, 300_000L);
        descriptions.clear();
    }

    /**
     * Renders the "server" template from gsctl-api.stg. With debug, the JVM arguments open a JDWP
     * socket on port 5555 with suspend=n, so startup does not wait for a debugger; otherwise they
     * are empty.
     */
    private String getGsctlServerJsonAsString(String gsctlUrl, boolean debug) {

        STGroup group = new STGroupFile("com/mileren/cli/gsctl-api.stg");
        ST server = group.getInstanceOf("server");
        server.add("gsctlUrl", gsctlUrl);
        server.add("javaCmdArgs", debug ?
                "-Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5555" : "");
        return server.render();
    }

    /**
     * GSCtlUtils.getTargetRegex turns the target lists into regex attributes, the same pattern
     * most job templates here use.
     */
    private String getTelegrafJsonAsString(List<String> targetComponents, List<String> targetProfiles) {

        STGroup group = new STGroupFile("com/mileren/cli/telegraf.stg");
        ST telegraf = group.getInstanceOf("telegraf");
        telegraf.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        telegraf.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));
        return telegraf.render();
    }

    /**
     * volumeName gets the first volume, or null for an empty list; validation allowed at most one.
     * sticky is passed through unchanged.
     */
    private String getInfluxDBJsonAsString(List<String> targetComponents, List<String> targetProfiles, List<String> volumes, boolean sticky) {

        STGroup group = new STGroupFile("com/mileren/cli/influxdb.stg");
        ST influxDB = group.getInstanceOf("influxdb");
        influxDB.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        influxDB.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));
        influxDB.add("volumeName", volumes.isEmpty() ? null : volumes.get(0));
        influxDB.add("sticky", sticky);
        return influxDB.render();
    }

    /**
     * PostgreSQL gets only the component and profile target regexes.
     */
    private String getPostgreSQLJsonAsString(List<String> targetComponents, List<String> targetProfiles) {
        STGroup group = new STGroupFile("com/mileren/cli/postgresql.stg");
        ST postgreSQL = group.getInstanceOf("postgreSQL");
        postgreSQL.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        postgreSQL.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));
        return postgreSQL.render();
    }

    /**
     * Zipkin gets only the component and profile target regexes.
     */
    private String getZipkinJsonAsString(List<String> targetComponents, List<String> targetProfiles) {

        STGroup group = new STGroupFile("com/mileren/cli/zipkin.stg");
        ST zipkin = group.getInstanceOf("zipkin");
        zipkin.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        zipkin.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));
        return zipkin.render();
    }

    /**
     * Rendered with no attributes set.
     */
    private String getMongoDbJsonAsString() {

        STGroup group = new STGroupFile("com/mileren/cli/mongodb.stg");
        ST mongodb = group.getInstanceOf("mongodb");
        return mongodb.render();
    }


    /**
     * Manager template from templates.stg. managers gets indices 0 to managersCount-1, and the
     * build URL and folder name come from productType and productVersion. The version tag, bucket,
     * target regexes and Grafana, InfluxDB and SSL flags are added; debug opens JDWP on port 6666.
     */
    private String getManagerJsonAsString(short managersCount, List<String> targetComponents, List<String> targetProfiles, boolean debug, boolean isGrafana, boolean isInflux, boolean isSSLEnabled) throws IOException, GSCtlException {

        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST manager = group.getInstanceOf("manager");

        manager.add("managers", generateList(managersCount));
        manager.add("buildUrl", PlatformVersion.getProductDownloadUrl(productType, productVersion));
        manager.add("buildName", PlatformVersion.getProductFolderName(productType, productVersion));
        manager.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        manager.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));
        manager.add("versionTag", GSCtlUtils.getVersion());
        manager.add("gsctlBucket", GSCtlUtils.getS3Bucket());
        manager.add("debugJavaOpts", debug ?
                "-Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=6666" : "");
        manager.add("isGrafana", isGrafana);
        manager.add("isInflux", isInflux);
        manager.add("isSSLEnabled", isSSLEnabled);
        return manager.render();
    }

    /**
     * Kafka gets the manager index list and the broker count: 3 managers and 1 broker give
     * managers [0,1,2] and brokerCount 1.
     */
    private String getKafkaJsonAsString(int brokerCount, short managersCount, List<String> targetComponents, List<String> targetProfiles) {

        STGroup group = new STGroupFile("com/mileren/cli/kafka.stg");
        ST kafka = group.getInstanceOf("kafka");
        kafka.add("managers", generateList(managersCount));
        kafka.add("brokerCount", brokerCount);
        kafka.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        kafka.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));

        return kafka.render();
    }

    /**
     * Grafana gets the same volume and sticky attributes as InfluxDB, plus the version tag and
     * bucket.
     */
    private String getGrafanaJsonAsString(List<String> targetComponents, List<String> targetProfiles, List<String> volumes, boolean sticky) throws IOException, GSCtlException {

        STGroup group = new STGroupFile("com/mileren/cli/grafana.stg");
        ST grafana = group.getInstanceOf("grafana");

        grafana.add("versionTag", GSCtlUtils.getVersion());
        grafana.add("gsctlBucket", GSCtlUtils.getS3Bucket());
        grafana.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        grafana.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));
        grafana.add("volumeName", volumes.isEmpty() ? null : volumes.get(0));
        grafana.add("sticky", sticky);

        return grafana.render();
    }

    /**
     * Zeppelin uses the same group file, build URL, folder name and manager list as the manager
     * template.
     */
    private String getZeppelinJsonAsString(short managersCount, List<String> targetComponents, List<String> targetProfiles) {

        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST zeppelin = group.getInstanceOf("zeppelin");

        zeppelin.add("managers", generateList(managersCount));
        zeppelin.add("buildUrl", PlatformVersion.getProductDownloadUrl(productType, productVersion));
        zeppelin.add("buildName", PlatformVersion.getProductFolderName(productType, productVersion));
        zeppelin.add("targetComponentsRegex", GSCtlUtils.getTargetRegex(targetComponents));
        zeppelin.add("targetProfilesRegex", GSCtlUtils.getTargetRegex(targetProfiles));
        return zeppelin.render();
    }

    /**
     * Returns indices 0 to managersCount-1: 3 gives [0,1,2], 1 gives [0] and 0 gives an empty
     * list. Only 1 and 3 are passed here.
     */
    private List<Short> generateList(short managersCount) {
        ArrayList<Short> list = new ArrayList<>(managersCount);
        for (short i = 0; i < managersCount; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Must be called before execute to skip the built-in jobs and their URL output.
     */
    public void setFromImport() {
        fromImport = true;
    }

    /**
     * Bootstraps Nomad ACLs and retries on NomadException with a one-second pause after each
     * failure. retries starts at 30 and is tested after every failure, so the call runs up to 31
     * times before GSCtlException is thrown. An interrupt during the pause is rethrown at once. On
     * success, the token is written to the Nomad token file, the anonymous policy is created, and
     * the token's secret id is returned.
     */
    private String bootstrapNomadAndStoreTokens() throws GSCtlException, IOException, InterruptedException {
        ACLToken token;
        int retries = 30;
        while (true) {
            try {
                token = NomadUtils.bootstrap(hosts);
                break;
            } catch (NomadException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interruptedException) {
                    throw interruptedException;
                } catch (Exception ex) {
                    logger.warn("got exception {} while waiting for nomad to bootstrap", ex.toString());
                }
                // Post-decrement means the test sees 30, 29, and so on down to 0, so the 31st
                // failure is the one that throws.
                if (retries-- <= 0) {
                    throw new GSCtlException("Failed to bootstrap Nomad", e);
                }
            }
        }
        objectMapper.writeValue(GSCtlUtils.getNomadTokenFile().toFile(), token);
        try {
            // Policy failures are wrapped in GSCtlException, so the caller sees one exception type
            // for this step.
            NomadUtils.createAnonymousPolicy(hosts, getAnonymousPolicy());
        } catch (Exception e) {
            throw new GSCtlException("Failed to create anonymous policy", e);
        }

        return token.getSecretId();
    }

    /**
     * Loads anonymousPolicy.hcl as a classpath resource relative to this class.
     */
    private String getAnonymousPolicy() throws Exception {
        return ResourceUtil.getResourceAsString(this.getClass(), "anonymousPolicy.hcl");
    }
}
