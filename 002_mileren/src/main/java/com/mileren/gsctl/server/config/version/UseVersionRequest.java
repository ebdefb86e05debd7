/*
 * Holds a version to switch to and a force flag; both are fixed at construction, and the
 * no-argument constructor leaves them null and false.
 */
package com.mileren.gsctl.server.config.version;

public class UseVersionRequest {

    private String version;
    private boolean force;

    public UseVersionRequest() {
    }

    public UseVersionRequest(String version, boolean force) {
        this.version = version;
        this.force = force;
    }

    public String getVersion() {
        return version;
    }

    public boolean isForce() {
        return force;
    }
}
