// Stand-in for the grid platform's VirtualMachineStatistics.
package org.ralrario.admin.vm;

public interface VirtualMachineStatistics {
    boolean isNA();
    long getTimestamp();
    long getUptime();
    long getMemoryHeapCommittedInBytes();
    long getMemoryHeapUsedInBytes();
    long getMemoryNonHeapCommittedInBytes();
    long getMemoryNonHeapUsedInBytes();
    int getThreadCount();
    int getPeakThreadCount();
    long getGcCollectionCount();
    long getGcCollectionTime();
    double getMemoryHeapUsedPerc();
    double getMemoryHeapUsedInGB();
    double getCpuPerc();
    String getCpuPercFormatted();
    VirtualMachineDetails getDetails();
}
