/*
 * Bean holding the gsctl-api URL, one server and a list of nodes; the three-argument constructor
 * sets all three at once.
 */
package com.mileren.cli.model;

import java.util.List;

/**
 * The CLI's .gsctl/gsctlconfig.yaml: where the gsctl-api server and the Nomad servers are.
 */
public class GsctlConfig {
    private String gsctlApiUrl;
    private String server;
    /**
     * Unlike the list fields of the machine profile beans, nodes has no default and stays null
     * until it is set.
     */
    private List<String> nodes;

    public GsctlConfig() {
    }

    public GsctlConfig(String gsctlApiUrl, String server, List<String> nodes) {
        this.gsctlApiUrl = gsctlApiUrl;
        this.server = server;
        this.nodes = nodes;
    }

    public String getGsctlApiUrl() {
        return gsctlApiUrl;
    }

    public void setGsctlApiUrl(String gsctlApiUrl) {
        this.gsctlApiUrl = gsctlApiUrl;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public List<String> getNodes() {
        return nodes;
    }

    public void setNodes(List<String> nodes) {
        this.nodes = nodes;
    }
}
