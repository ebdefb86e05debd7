// Stand-in for the grid platform's QuiesceManager.
package org.ralrario.admin.internal.pu.quiesce;

import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.quiesce.QuiesceRequest;
import org.ralrario.admin.quiesce.QuiesceResult;

public interface QuiesceManager {
    QuiesceResult quiesce(ProcessingUnit processingUnit, QuiesceRequest request);
    void unquiesce(ProcessingUnit processingUnit, QuiesceRequest request);
}
