// Stand-in for the grid platform's TransportStatistics.
package org.ralrario.admin;

public interface TransportStatistics {
    boolean isNA();
    long getTimestamp();
    long getCompletedTaskCount();
    double getCompletedTaskPerSecond();
    int getActiveThreadsCount();
    double getActiveThreadsPerc();
    int getQueueSize();
}
