// Stand-in for the grid platform's InternalAdmin.
package org.ralrario.admin.internal.admin;

import com.mileren.attribute_store.AttributeStore;
import com.mileren.attribute_store.SharedLockProvider;
import org.ralrario.admin.gsa.GridServiceAgents;
import org.ralrario.admin.gsm.GridServiceManagers;
import org.ralrario.admin.pu.ProcessingUnits;
import org.ralrario.admin.space.Spaces;

public interface InternalAdmin {
    String[] getGroups();
    Object getLocators();
    Spaces getSpaces();
    ProcessingUnits getProcessingUnits();
    GridServiceAgents getGridServiceAgents();
    GridServiceManagers getGridServiceManagers();
    ManagerClusterInfo getManagerClusterInfo();
    SharedLockProvider getSharedLockProvider();
    AttributeStore getAttributeStore();
}
