// Stand-in for the grid platform's OperatingSystem.
package org.ralrario.admin.os;

public interface OperatingSystem {
    String getUid();
    long getTimeDelta();
    long getCurrentTimeInMillis();
    OperatingSystemDetails getDetails();
    OperatingSystemStatistics getStatistics();
}
