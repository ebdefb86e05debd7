// Stand-in for the grid platform's OperatingSystemDetails.
package org.ralrario.admin.os;

public interface OperatingSystemDetails {
    String getName();
    String getArch();
    String getVersion();
    int getAvailableProcessors();
    long getTotalSwapSpaceSizeInBytes();
    long getTotalPhysicalMemorySizeInBytes();
    String getHostName();
    String getHostAddress();
    VendorDetails getVendorDetails();
}
