// Stand-in for the grid platform's OperatingSystemStatistics.
package org.ralrario.admin.os;

public interface OperatingSystemStatistics {
    long getTimestamp();
    long getAdminTimestamp();
    long getFreeSwapSpaceSizeInBytes();
    long getFreePhysicalMemorySizeInBytes();
    long getActualFreePhysicalMemorySizeInBytes();
    double getPhysicalMemoryUsedPerc();
    double getCpuPerc();
    String getCpuPercFormatted();
    long getActualMemoryUsed();
    boolean isNA();
}
