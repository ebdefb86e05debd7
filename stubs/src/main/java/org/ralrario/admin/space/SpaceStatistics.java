// Stand-in for the grid platform's SpaceStatistics.
package org.ralrario.admin.space;

public interface SpaceStatistics {
    int getSize();
    long getTimestamp();
    long getWriteCount();
    double getWritePerSecond();
    long getReadCount();
    double getReadPerSecond();
    long getTakeCount();
    double getTakePerSecond();
    long getUpdateCount();
    double getUpdatePerSecond();
    long getChangeCount();
    double getChangePerSecond();
    long getNotifyRegistrationCount();
    double getNotifyRegistrationPerSecond();
    long getNotifyTriggerCount();
    double getNotifyTriggerPerSecond();
    long getNotifyAckCount();
    double getNotifyAckPerSecond();
    long getExecuteCount();
    double getExecutePerSecond();
    long getObjectCount();
    long getNotifyTemplateCount();
    long getActiveConnectionCount();
    long getActiveTransactionCount();
}
