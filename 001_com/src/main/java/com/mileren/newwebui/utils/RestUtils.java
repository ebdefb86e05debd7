/*
 * Returns the current manager server's admin REST URL with "/v2" appended, read from the
 * system-wide singleton's cluster info.
 */
package com.mileren.newwebui.utils;

import com.mileren.start.SystemInfo;
import com.mileren.start.manager.XapManagerConfig;

public class RestUtils {

    public static String getCurrRestBasePath() {
        XapManagerConfig server = SystemInfo.singleton().getManagerClusterInfo().getCurrServer();
        return server.getAdminRestUrl(server.getAdminRest()) + "/v2";

    }
}
