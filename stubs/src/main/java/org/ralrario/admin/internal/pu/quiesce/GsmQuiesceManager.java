// Stand-in for the grid platform's quiesce manager that goes through the processing units'
// manager.
package org.ralrario.admin.internal.pu.quiesce;

import com.mileren.grid.gsm.GSM;

import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.quiesce.QuiesceRequest;
import org.ralrario.admin.quiesce.QuiesceResult;

public class GsmQuiesceManager implements QuiesceManager {
    private final GSM gsm;

    public GsmQuiesceManager(GSM gsm) {
        this.gsm = gsm;
    }

    @Override
    public QuiesceResult quiesce(ProcessingUnit processingUnit, QuiesceRequest request) {
        return processingUnit.quiesce(request);
    }

    @Override
    public void unquiesce(ProcessingUnit processingUnit, QuiesceRequest request) {
        processingUnit.unquiesce(request);
    }
}
