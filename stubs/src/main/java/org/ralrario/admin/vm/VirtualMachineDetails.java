// Stand-in for the grid platform's VirtualMachineDetails.
package org.ralrario.admin.vm;

import java.util.Map;

public interface VirtualMachineDetails {
    long getPid();
    boolean isNA();
    long getStartTime();
    String getJmxUrl();
    String getVmName();
    String getVmVersion();
    String getVmVendor();
    String[] getInputArguments();
    String getBootClassPath();
    String getClassPath();
    long getMemoryHeapInitInBytes();
    long getMemoryHeapMaxInBytes();
    long getMemoryNonHeapInitInBytes();
    long getMemoryNonHeapMaxInBytes();
    Map<String, String> getSystemProperties();
    Map<String, String> getEnvironmentVariables();
    double getMemoryHeapMaxInGB();
}
