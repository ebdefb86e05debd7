// Stand-in for the grid platform's TransportDetails.
package org.ralrario.admin;

public interface TransportDetails {
    String getHostAddress();
    String getHostName();
    String getBindHost();
    int getPort();
    int getMinThreads();
    int getMaxThreads();
    boolean isSslEnabled();
}
