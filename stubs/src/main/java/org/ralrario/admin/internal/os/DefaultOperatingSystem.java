// Stand-in for the grid platform's view of a machine's operating system: this machine, read
// from the JVM's management beans.
package org.ralrario.admin.internal.os;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import org.ralrario.admin.os.OperatingSystem;
import org.ralrario.admin.os.OperatingSystemDetails;
import org.ralrario.admin.os.OperatingSystemStatistics;
import org.ralrario.admin.os.VendorDetails;

public class DefaultOperatingSystem implements InternalOperatingSystem {
    private final com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private final String hostName;
    private final String hostAddress;

    public DefaultOperatingSystem(String hostName, String hostAddress) {
        this.hostName = hostName;
        this.hostAddress = hostAddress;
    }

    @Override
    public String getUid() {
        return hostAddress + "-os";
    }

    @Override
    public long getTimeDelta() {
        return 0;
    }

    @Override
    public long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public OperatingSystemDetails getDetails() {
        return new OperatingSystemDetails() {
            public String getName() { return os.getName(); }
            public String getArch() { return os.getArch(); }
            public String getVersion() { return os.getVersion(); }
            public int getAvailableProcessors() { return os.getAvailableProcessors(); }
            public long getTotalSwapSpaceSizeInBytes() { return os.getTotalSwapSpaceSize(); }
            public long getTotalPhysicalMemorySizeInBytes() { return os.getTotalMemorySize(); }
            public String getHostName() { return hostName; }
            public String getHostAddress() { return hostAddress; }
            public VendorDetails getVendorDetails() {
                return new VendorDetails() {
                    public String getVendor() { return System.getProperty("os.name"); }
                    public String getVendorCodeName() { return ""; }
                    public String getVendorName() { return System.getProperty("os.name"); }
                    public String getVendorVersion() { return System.getProperty("os.version"); }
                };
            }
        };
    }

    @Override
    public OperatingSystemStatistics getStatistics() {
        long now = System.currentTimeMillis();
        long total = os.getTotalMemorySize();
        long free = os.getFreeMemorySize();
        double cpu = Math.max(0, os.getCpuLoad());
        return new OperatingSystemStatistics() {
            public long getTimestamp() { return now; }
            public long getAdminTimestamp() { return now; }
            public long getFreeSwapSpaceSizeInBytes() { return os.getFreeSwapSpaceSize(); }
            public long getFreePhysicalMemorySizeInBytes() { return free; }
            public long getActualFreePhysicalMemorySizeInBytes() { return free; }
            public double getPhysicalMemoryUsedPerc() { return total == 0 ? 0 : 100.0 * (total - free) / total; }
            public double getCpuPerc() { return cpu; }
            public String getCpuPercFormatted() { return String.format("%.1f%%", 100 * cpu); }
            public long getActualMemoryUsed() { return total - free; }
            public boolean isNA() { return false; }
        };
    }

    @Override
    public OperatingSystemStatistics getLastStatistics() {
        return getStatistics();
    }

    public static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static String localHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
}
