// Stand-in for the grid platform's InternalProcessingUnits.
package org.ralrario.admin.internal.pu;

import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnits;

public interface InternalProcessingUnits extends ProcessingUnits {
    ProcessingUnit getProcessingUnitBySpace(String spaceName);
    void addProcessingUnit(InternalProcessingUnit processingUnit);
}
