/*
 * Holds, in final fields, the active version and the version list for the list handler's reply.
 */
package com.mileren.gsctl.server.config.version;

import java.util.List;

public class ListVersionResponse {
    private final String version;
    private final List<String> versions;

    public ListVersionResponse(String version, List<String> versions) {

        this.version = version;
        this.versions = versions;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getVersions() {
        return versions;
    }
}
