/*
 * Carries the repository URL a client selects; the constructor argument becomes that URL.
 */
package com.mileren.gsctl.server.config.artifact;

public class UseArtifacttRequest {

    private String artifact;

    public UseArtifacttRequest() {}

    public UseArtifacttRequest(String version) {
        this.artifact = version;
    }

    public String getArtifact() {
        return artifact;
    }
}
