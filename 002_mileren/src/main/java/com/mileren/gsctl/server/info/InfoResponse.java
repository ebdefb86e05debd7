/*
 * Gson-friendly holder that pairs the version SHA properties with their timestamp properties. The
 * empty constructor lets Gson build it, and the setters return this so they can be chained.
 */
package com.mileren.gsctl.server.info;

import java.util.Properties;

public class InfoResponse {
    private Properties shas;
    private Properties timestamps;

    public InfoResponse() {
        // empty for GSON
    }

    public InfoResponse(Properties shas, Properties timestamps) {
        this.shas = shas;
        this.timestamps = timestamps;
    }

    public Properties getShas() {
        return shas;
    }

    public Properties getTimestamps() {
        return timestamps;
    }

    public InfoResponse setShas(Properties shas) {
        this.shas = shas;
        return this;
    }

    public InfoResponse setTimestamps(Properties timestamps) {
        this.timestamps = timestamps;
        return this;
    }

}
