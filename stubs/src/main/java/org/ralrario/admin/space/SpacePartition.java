// Stand-in for the grid platform's SpacePartition.
package org.ralrario.admin.space;

public interface SpacePartition {
    int getPartitionId();
    SpaceInstance getPrimary();
}
