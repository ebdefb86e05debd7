// Stand-in for the grid platform's tiered-storage placement: the instance hosts recorded in the
// attribute store for a processing unit (<pu>/sla/<instanceId>_<backupId> = host).
package org.ralrario.admin.internal.driver.tiered_storage;

import com.mileren.attribute_store.AttributeStore;
import com.mileren.internal.zookeeper.ZNodePathFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ralrario.pu.sla.InstanceSLA;

public class TieredStorageAdminUtils {

    public static List<InstanceSLA> getInstancesSla(AttributeStore attributeStore, String puName) throws IOException {
        List<InstanceSLA> result = new ArrayList<>();
        for (int instanceId = 1; ; instanceId++) {
            boolean found = false;
            for (int backupId = 0; backupId < 2; backupId++) {
                String ip = attributeStore.get(ZNodePathFactory.processingUnit(puName, "sla", instanceId + "_" + backupId));
                if (ip != null) {
                    result.add(new InstanceSLA(instanceId, backupId, ip));
                    found = true;
                }
            }
            if (!found)
                return result;
        }
    }
}
