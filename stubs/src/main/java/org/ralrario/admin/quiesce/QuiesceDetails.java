// Stand-in for the grid platform's QuiesceDetails.
package org.ralrario.admin.quiesce;

import com.mileren.admin.quiesce.QuiesceState;

public interface QuiesceDetails {
    QuiesceState getStatus();
    String getDescription();
    InstancesQuiesceState getInstancesQuiesceState();
}
