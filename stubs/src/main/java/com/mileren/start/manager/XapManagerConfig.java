// Stand-in for the grid platform's configuration of a manager server: its REST address.
package com.mileren.start.manager;

public class XapManagerConfig {
    private final String host;

    public XapManagerConfig(String host) {
        this.host = host;
    }

    public String getAdminRest() {
        return System.getProperty("com.gs.manager.rest.port", "8090");
    }

    public String getAdminRestUrl(String adminRest) {
        return (Boolean.getBoolean("com.gs.manager.rest.ssl.enabled") ? "https" : "http") + "://" + host + ":" + adminRest;
    }
}
