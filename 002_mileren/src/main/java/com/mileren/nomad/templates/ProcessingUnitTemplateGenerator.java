/*
 * Checks that exactly one of pu.instances or pu.partitions is present, and treats the processing
 * unit as stateless or stateful to match. It then fills defaults into the caller's Properties and,
 * for stateful units, adds the list of partition ids. Last, it renders the template tree from
 * source to target using a HashMap copy. Required keys throw MissingVariableException. Defaults
 * that depend on other values are set after those values.
 */
package com.mileren.nomad.templates;

import com.github.mustachejava.util.DecoratedCollection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.stream.IntStream;

import org.mileren.blueprints.TemplateUtils;

public class ProcessingUnitTemplateGenerator {

    private static final String PU_DATA_CENTERS = "pu.datacenters";
    private static final String MANAGER_SERVERS = "manager.servers";
    private static final String MANAGER_REPLICAS = "manager.replicas";
    private static final String PU_MEMORY = "pu.memory";
    private static final String GS_LICENSE = "gs.license";
    private static final String GS_PRODUCT_URL = "gs.productUrl";
    private static final String GS_HOMEDIR = "gs.homedir";
    private static final String PU_NAME = "pu.name";
    private static final String PU_INSTANCES = "pu.instances";
    private static final String PU_RESOURCE_URL = "pu.resourceUrl";

    /**
     * These keys are public, unlike the other keys, so other classes can refer to them.
     */
    public static final String PU_PARTITIONS = "pu.partitions";
    public static final String PU_PARTITION_IDS = "pu.partitionIds";
    public static final String PU_HA = "pu.ha";

    private final Path source;
    private final Path target;
    private final Properties values;

    public ProcessingUnitTemplateGenerator(Path source, Path target, Properties values) {
        this.source = source;
        this.target = target;
        this.values = values;
    }

    public void generate() throws IOException {
        // Only whether each key is present decides the mode; its value does not. A key present
        // with an empty value still counts.
        boolean stateless = values.containsKey(PU_INSTANCES);
        boolean stateful = values.containsKey(PU_PARTITIONS);

        if(!stateless && !stateful) {
            throw new MissingVariableException(PU_INSTANCES + " | " + PU_PARTITIONS, "Either variable must be defined");
        }else if(stateless && stateful) {
            throw new IllegalArgumentException("Both " + PU_INSTANCES + " and " + PU_PARTITIONS + " are defined");
        }


        // getPuName throws when the name is missing and otherwise returns the value already
        // stored, so this line only checks that the name is there.
        values.putIfAbsent(PU_NAME, getPuName());
        // The comma-separated string is replaced by a collection, so put is needed. A missing key
        // throws.
        values.put(PU_DATA_CENTERS, getDataCenters());
        values.putIfAbsent(PU_RESOURCE_URL, getResourceUrl());

        if (stateful) {
            values.putIfAbsent(PU_HA, "false");
            values.putIfAbsent(PU_MEMORY, "512"); //MB
            // Partition ids run from 1 to the partition count. For example, 3 gives [1, 2, 3], and
            // 0 gives an empty array. A count that is not a number throws NumberFormatException.
            int numberOfPartitions = Integer.parseInt(values.getProperty(PU_PARTITIONS));
            int[] partitionIds = IntStream.rangeClosed(1, numberOfPartitions).toArray();
            // The ids are stored as an int array, not a String, so getProperty cannot see them.
            // They reach the template only through the map copy made in generate.
            values.put(PU_PARTITION_IDS, partitionIds);
        } else {
            // Stateless units get a smaller default memory than stateful ones: 128 MB against 512
            // MB.
            values.putIfAbsent(PU_MEMORY, "128"); //MB
        }


        // The replica count must be set before getManagerServers parses it to build the default
        // server list.
        values.putIfAbsent(MANAGER_REPLICAS, "1");
        values.putIfAbsent(MANAGER_SERVERS, getManagerServers());
        values.putIfAbsent(GS_LICENSE, "tryme");
        // The argument is worked out before the putIfAbsent call, so a missing product URL throws
        // here, ahead of the home-directory step that reads it.
        values.putIfAbsent(GS_PRODUCT_URL, getProductUrl());
        values.putIfAbsent(GS_HOMEDIR, getHomedir());

        // Properties maps objects to objects, so copying into a HashMap hands the renderer both
        // the strings and the collections stored above.
        TemplateUtils.evaluateTree(source, target, new HashMap<>(values));
    }


    private String getResourceUrl() {
        String val = values.getProperty(PU_RESOURCE_URL);
        if(val == null){
            throw new MissingVariableException(PU_RESOURCE_URL, "URL of downloadable service jar/war");
        }
        return val;
    }

    private String getPuName() {
        String val = values.getProperty(PU_NAME);
        if(val == null){
            throw new MissingVariableException(PU_NAME, "Name of the service");
        }
        return val;
    }

    /**
     * A home directory given by the caller is used as it stands. Only when it is absent must the
     * product URL end in .zip. Whichever separator, slash or platform separator, appears last
     * marks where the file name starts.
     */
    private String getHomedir() {
        String gsHomedir = values.getProperty(GS_HOMEDIR);
        if(gsHomedir != null){
            return gsHomedir;
        }
        String val = values.getProperty(GS_PRODUCT_URL);
        if(!val.endsWith(".zip")) {
            throw new IllegalArgumentException("expected .zip file in: " + val);
        }
        // Splits on '/' or the platform file separator. For example, a/gs-1.zip becomes local/gs-1.
        int lastSeparator = Math.max(val.lastIndexOf('/'), val.lastIndexOf(File.separator)) + 1;
        String substring = val.substring(lastSeparator, val.length() - ".zip".length());
        return "local" + File.separator + substring;
    }

    private String getProductUrl() {
        String key = GS_PRODUCT_URL;
        String val = values.getProperty(key);
        if(val == null){
            throw new MissingVariableException(key, "URL to a downloadable product zip file");
        }
        return val;
    }

    /**
     * Without an explicit list, the names are built from the replica count. For example, 2
     * replicas give ops-manager-0.service.consul,ops-manager-1.service.consul.
     */
    private String getManagerServers() {
        String val = values.getProperty(MANAGER_SERVERS);
        if(val == null){
            int replicas = Integer.parseInt(values.getProperty(MANAGER_REPLICAS));
            StringBuilder managerServers = new StringBuilder();
            IntStream.range(0, replicas).forEach(i ->
                    managerServers.append("ops-manager-").append(i).append(".service.consul").append( i+1 < replicas ? "," : ""));
            return managerServers.toString();
        }
        return val;
    }

    private DecoratedCollection getDataCenters() {
        String val = values.getProperty(PU_DATA_CENTERS);
        if(val == null){
            throw new MissingVariableException(PU_DATA_CENTERS, "A list of val in the region which are eligible for task placement. This must be provided, and does not have a default.");
        }
        // All spaces are removed before splitting on commas. For example, east, west gives the
        // entries east and west, wrapped for the template engine.
        String[] list = val.replaceAll(" ", "").split(",");
        return new DecoratedCollection(Arrays.asList(list));
    }

}
