/*
 * Builds an InfoResponse from the platform version SHA properties and their timestamps, both read
 * from PlatformVersion on each call.
 */
package com.mileren.gsctl.server.info;

import com.mileren.internal.version.PlatformVersion;

import java.util.Properties;

public class InfoCommandRemote {

    public InfoResponse execute() {
        Properties shas = PlatformVersion.getShas();
        Properties timestamps = PlatformVersion.getShasTimestamps();

        return new InfoResponse(shas, timestamps);
    }

}
