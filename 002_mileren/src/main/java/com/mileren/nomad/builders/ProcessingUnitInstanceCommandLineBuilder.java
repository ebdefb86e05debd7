/*
 * The constructor calls generateMetricsXml under GS_HOME. toCommandLine then builds a shell script
 * that logs only the names of the environment variables. The script exports the cluster type and
 * exec-s a service-grid GSC command. JVM options come from toComponentOptions, and double-dash
 * arguments from toArgs, which reads the CommandInfo properties.
 */
package com.mileren.nomad.builders;

import com.mileren.admin.ManagerClusterType;
import com.mileren.cli.GsPremiumCommandFactory;
import com.mileren.nomad.CommandInfo;
import com.mileren.nomad.CommandLineBuilder;
import com.mileren.nomad.LightLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessingUnitInstanceCommandLineBuilder extends CommandLineBuilder {

    public ProcessingUnitInstanceCommandLineBuilder() {
        String gsHome = System.getenv("GS_HOME");
        generateMetricsXml(gsHome);
    }

    @Override
    public String toCommandLine(CommandInfo commandInfo) {

        LightLogger logger = commandInfo.getLogger();
        logger.info("Environment variables:");
        Map<String, String> getenv = System.getenv();
        // Only environment variable names are logged; values are masked.
        getenv.forEach((k, v) -> logger.info(k + "=****"));

        List<String> commands = new LinkedList<>();
        commands.add("export GS_MANAGER_CLUSTER_TYPE=" + ManagerClusterType.ELASTIC_GRID.name());

        Collection<String> componentOptions = toComponentOptions(commandInfo);
        String command = GsPremiumCommandFactory
                .serviceGrid("GSC", componentOptions)
                .toCommandLine();


        // The instance arguments follow the whole service-grid command on the same exec line, so
        // they reach the started container process.
        commands.add("exec " + command + " " + toArgs(commandInfo));
        return String.join(System.lineSeparator(), commands);
    }


    /**
     * Options go in a fixed order. Name, schema, instanceId, backupId and pu.resourceUrl are
     * always passed to appendOption. Partitions, ha, instances and partitionId are passed only
     * when CommandInfo reports a non-empty value.
     */
    private String toArgs(CommandInfo commandInfo) {
        List<String> options = new ArrayList<>();
        commandInfo.appendOption(options, "name");
        commandInfo.appendOption(options, "schema");
        if (commandInfo.hasNonEmptyKey("partitions")) {
            commandInfo.appendOption(options, "partitions");
        }
        if (commandInfo.hasNonEmptyKey("ha")) {
            commandInfo.appendOption(options, "ha");
        }
        if (commandInfo.hasNonEmptyKey("instances")) {
            commandInfo.appendOption(options, "instances");
        }
        if (commandInfo.hasNonEmptyKey("partitionId")) {
            commandInfo.appendOption(options, "partitionId");
        }
        commandInfo.appendOption(options, "instanceId");
        commandInfo.appendOption(options, "backupId");
        commandInfo.appendOption(options, "pu.resourceUrl");
        if (commandInfo.hasNonEmptyKey("pu.properties")) {
            // pu.properties is built by hand rather than through appendOption, so its value can be
            // quoted and given the embed prefix.
            options.add("--" + "pu.properties" + "=" + getPuProperties(commandInfo.getProperty("pu.properties")));
        }



        return String.join(" ", options);
    }

    private String getPuProperties(String puProperties) {
        if (puProperties == null || puProperties.isEmpty()) {
            return "";
        }
        return  "\"" + (puProperties.startsWith("embed://") ? puProperties : "embed://"+puProperties) + "\"";
    }

    private Collection<String> toComponentOptions(CommandInfo commandInfo) {
        List<String> options = new ArrayList<>();
        options.add("-Dorg.jini.rio.tools.webster.tls=true");
        // Only a PU type of STATEFUL, in any letter case, turns on the space REST endpoint on the
        // port Nomad gave it. An unset type leaves REST options out.
        String type = System.getenv("NOMAD_META_PU_TYPE");
        if(type != null && type.equalsIgnoreCase("STATEFUL")) {
            options.add("-Dcom.gs.space.rest.port=" + System.getenv("NOMAD_PORT__SPACE_PORT"));
            options.add("-Dcom.gs.space.rest.enabled=true");
        }
        // Heap minimum and maximum both equal the Nomad memory limit, which fixes the heap size.
        String memoryLimitInMB = commandInfo.getNomadMemoryLimitInMB();
        options.add("-Xms"  + memoryLimitInMB + "m");
        options.add("-Xmx"  + memoryLimitInMB + "m");
        return options;
    }

}
