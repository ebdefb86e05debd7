// Stand-in for the grid platform's SystemInfo: the manager cluster this process belongs to, from
// the settings -Dcom.mileren.manager.hosts (comma separated, by default localhost) and
// -Dcom.mileren.manager.cluster-type (by default SERVICE_GRID).
package com.mileren.start;

import com.mileren.admin.ManagerClusterType;

import java.util.Arrays;
import java.util.Collection;

public class SystemInfo {
    private static final SystemInfo INSTANCE = new SystemInfo();

    public static SystemInfo singleton() {
        return INSTANCE;
    }

    public Os os() {
        return new Os();
    }

    public ManagerClusterInfo getManagerClusterInfo() {
        return new ManagerClusterInfo();
    }

    public static class Os {

        public boolean isWindows() {
            return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        }
    }

    public static class ManagerClusterInfo {

        /** The configuration of the manager this process is (the first of the hosts). */
        public com.mileren.start.manager.XapManagerConfig getCurrServer() {
            return new com.mileren.start.manager.XapManagerConfig(getHosts().iterator().next());
        }

        public Collection<String> getHosts() {
            return Arrays.asList(System.getProperty("com.mileren.manager.hosts", "localhost").split(","));
        }

        public ManagerClusterType getManagerClusterType() {
            return ManagerClusterType.valueOf(System.getProperty("com.mileren.manager.cluster-type", "SERVICE_GRID"));
        }
    }
}
