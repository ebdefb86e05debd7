// Stand-in for the grid platform's InternalGridServiceManager.
package org.ralrario.admin.internal.gsm;

import org.ralrario.admin.gsm.GridServiceManager;
import org.ralrario.admin.internal.driver.ServiceGridAdminDriver;
import org.ralrario.admin.pu.ProcessingUnit;

public interface InternalGridServiceManager extends GridServiceManager {
    ServiceGridAdminDriver getDriver();
    boolean isManagedByElasticServiceManager(ProcessingUnit processingUnit);
}
