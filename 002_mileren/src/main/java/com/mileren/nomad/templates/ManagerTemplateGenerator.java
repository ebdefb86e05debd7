/*
 * Fills the caller's Properties with manager defaults and checks the required keys. It then
 * renders every template under source into target, using a HashMap copy of the values. The
 * Properties object passed in is changed in place. The order of the puts matters: replicas is set
 * before the server list is derived from it, and the product URL before the home directory is
 * derived from it.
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

public class ManagerTemplateGenerator {

    private static final String MANAGER_NAME = "manager.name";
    private static final String MANAGER_SERVERS = "manager.servers";
    private static final String MANAGER_REPLICAS = "manager.replicas";
    private static final String MANAGER_NETWORK_MBITS = "manager.network-mbits";
    private static final String MANAGER_MEMORY = "manager.memory";
    private static final String MANAGER_DATA_CENTERS = "manager.datacenters";
    private static final String MANAGER_REST_PORT = "manager.rest-port";
    private static final String MANAGER_ZK_PORT = "manager.zk-port";
    private static final String GS_PRODUCT_URL = "gs.productUrl";
    private static final String GS_HOMEDIR = "gs.homedir";

    private final Path source;
    private final Path target;
    /**
     * The caller's Properties object is changed in place by generate.
     */
    private final Properties values;

    public ManagerTemplateGenerator(Path source, Path target, Properties values) {
        this.source = source;
        this.target = target;
        this.values = values;
    }

    public void generate() throws IOException {
        values.putIfAbsent(MANAGER_NAME, "manager");
        // put, not putIfAbsent, because the comma string is replaced by a collection for the
        // template. A missing value throws before anything is rendered.
        values.put(MANAGER_DATA_CENTERS, getDataCenters());
        values.putIfAbsent(MANAGER_REPLICAS, "1");
        values.putIfAbsent(MANAGER_MEMORY, "256"); //MB
        values.putIfAbsent(MANAGER_NETWORK_MBITS, "10");
        // The argument to putIfAbsent is worked out first, so getManagerServers runs even when the
        // key is set. It returns the existing value in that case.
        values.putIfAbsent(MANAGER_SERVERS, getManagerServers());
        values.putIfAbsent(MANAGER_REST_PORT, "8090");
        values.putIfAbsent(MANAGER_ZK_PORT, "2181");
        // A missing product URL throws here, before getHomedir can read it.
        values.putIfAbsent(GS_PRODUCT_URL, getProductUrl());
        values.putIfAbsent(GS_HOMEDIR, getHomedir());

        // The copy lets the template see non-string values such as the data-center collection
        // under the same keys.
        TemplateUtils.evaluateTree(source, target, new HashMap<>(values));
    }

    private String getHomedir() {
        String gsHomedir = values.getProperty(GS_HOMEDIR);
        if(gsHomedir != null){
            return gsHomedir;
        }
        String val = values.getProperty(GS_PRODUCT_URL);
        // A product URL that does not end in .zip throws. That only happens when gs.homedir was
        // not given.
        if(!val.endsWith(".zip")) {
            throw new IllegalArgumentException("expected .zip file in: " + val);
        }
        // Splits on the last slash or platform file separator. For example, a/gs-1.zip becomes local/gs-1.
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
     * When no server list is given, one Consul name is built per replica, separated by commas. For
     * example, 3 replicas give
     * ops-manager-0.service.consul,ops-manager-1.service.consul,ops-manager-2.service.consul. 0
     * replicas give an empty string, and a replica count that is not a number throws
     * NumberFormatException.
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
        String val = values.getProperty(MANAGER_DATA_CENTERS);
        if(val == null){
            throw new MissingVariableException(MANAGER_DATA_CENTERS, "A list of val in the region which are eligible for task placement. This must be provided, and does not have a default.");
        }
        // All spaces are removed before splitting on commas. For example, dc1, dc2 gives the list
        // dc1 and dc2.
        String[] list = val.replaceAll(" ", "").split(",");
        return new DecoratedCollection(Arrays.asList(list));
    }

}
