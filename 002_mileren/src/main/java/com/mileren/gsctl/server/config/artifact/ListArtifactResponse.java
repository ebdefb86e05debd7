/*
 * Holds the active artifact repository and the repository list returned by the list handler; the
 * no-argument constructor leaves both fields null.
 */
package com.mileren.gsctl.server.config.artifact;

import java.util.List;

public class ListArtifactResponse {

    private String artifact;
    private List<String> artifacts;

    public ListArtifactResponse() {}

    public ListArtifactResponse(String artifact, List<String> artifacts) {
        this.artifact = artifact;
        this.artifacts = artifacts;
    }

    public String getArtifact() {
        return artifact;
    }

    public List<String> getArtifacts() {
        return artifacts;
    }
}
