// Stand-in for the grid platform's ClusterTopology.
package org.ralrario.admin.internal.pu;

import java.util.Collection;
import java.util.Map;

public interface ClusterTopology {
    int getGeneration();
    String getSchema();
    int getNumberOfInstances();
    int getNumberOfBackups();
    Map<Integer, Collection<Integer>> getPartitionsToChunksMap();
}
