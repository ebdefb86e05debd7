// Stand-in for the grid platform's quiesce manager that keeps the quiesce state in the attribute
// store.
package org.ralrario.admin.internal.pu.quiesce;

import com.mileren.attribute_store.AttributeStore;
import com.mileren.internal.zookeeper.ZNodePathFactory;

import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.quiesce.QuiesceRequest;
import org.ralrario.admin.quiesce.QuiesceResult;

public class ZookeeperQuiesceManager implements QuiesceManager {
    private final AttributeStore attributeStore;

    public ZookeeperQuiesceManager(AttributeStore attributeStore) {
        this.attributeStore = attributeStore;
    }

    @Override
    public QuiesceResult quiesce(ProcessingUnit processingUnit, QuiesceRequest request) {
        attributeStore.setObject(ZNodePathFactory.processingUnit(processingUnit.getName(), "quiesce"), request.getDescription());
        return processingUnit.quiesce(request);
    }

    @Override
    public void unquiesce(ProcessingUnit processingUnit, QuiesceRequest request) {
        attributeStore.setObject(ZNodePathFactory.processingUnit(processingUnit.getName(), "quiesce"), null);
        processingUnit.unquiesce(request);
    }
}
