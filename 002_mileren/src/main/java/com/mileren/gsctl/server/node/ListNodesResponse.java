/*
 * Carries the Hosts object for JSON output; Gson uses the empty constructor.
 */
package com.mileren.gsctl.server.node;

import com.mileren.cli.model.Hosts;

public class ListNodesResponse {
    private Hosts hosts;

    public ListNodesResponse(Hosts hosts) {
        this.hosts = hosts;
    }

    public ListNodesResponse() {
        // empty for GSON
    }

    public Hosts getHosts() {
        return hosts;
    }

}
