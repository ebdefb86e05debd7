// Stand-in for the grid platform's ReplicationPolicy.
package org.ralrario.admin.internal.space;

public interface ReplicationPolicy {
    long getMaxRedoLogMemoryCapacity();
}
