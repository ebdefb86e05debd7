// Stand-in for the grid platform's SpaceInstanceStatistics.
package org.ralrario.admin.space;

import com.j_spaces.core.filters.ReplicationStatistics;

public interface SpaceInstanceStatistics extends SpaceStatistics {
    long getAdminTimestamp();
    boolean isNA();
    ReplicationStatistics getReplicationStatistics();
}
