// Stand-in for the grid platform's SpaceRuntimeDetails.
package org.ralrario.admin.space;

import com.mileren.internal.metadata.ITypeDesc;
import java.util.Map;

public interface SpaceRuntimeDetails {
    String[] getClassNames();
    Map<String, Integer> getCountPerClassName();
    Map<String, Integer> getNotifyTemplateCountPerClassName();
    Map<String, Integer> getRamCountPerClassName();
    Map<String, ITypeDesc> getClassDescriptors();
    long getDiskSize();
}
