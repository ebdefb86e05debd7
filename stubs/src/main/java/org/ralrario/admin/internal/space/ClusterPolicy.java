// Stand-in for the grid platform's ClusterPolicy.
package org.ralrario.admin.internal.space;

public interface ClusterPolicy {
    ReplicationPolicy getReplicationPolicy();
}
