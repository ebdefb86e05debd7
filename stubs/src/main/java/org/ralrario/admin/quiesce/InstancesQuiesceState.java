// Stand-in for the grid platform's InstancesQuiesceState.
package org.ralrario.admin.quiesce;

import java.util.Collection;
import java.util.Map;

public interface InstancesQuiesceState {
    Map<String, Object> getFailedToQuiesceInstances();
    int getMissingInstancesCount();
    Collection<String> getQuiescedInstances();
}
