// Stand-in for the grid platform's SpaceInstanceRuntimeDetails.
package org.ralrario.admin.space;

import java.util.Map;

public interface SpaceInstanceRuntimeDetails {
    String[] getClassNames();
    Map<String, Integer> getCountPerClassName();
    Map<String, Integer> getNotifyTemplateCountPerClassName();
    Map<String, Integer> getRamCountPerClassName();
    long getDiskSize();
    long getFreeSpace();
}
