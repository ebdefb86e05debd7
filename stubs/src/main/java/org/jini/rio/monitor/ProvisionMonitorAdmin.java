// Stand-in for the grid platform's ProvisionMonitorAdmin.
package org.jini.rio.monitor;

import java.rmi.RemoteException;
import org.jini.rio.core.OperationalString;
import org.jini.rio.core.OperationalStringException;

public interface ProvisionMonitorAdmin {
    boolean hasDeployed(String name) throws RemoteException;
    Object deploy(OperationalString operationalString) throws OperationalStringException, RemoteException;
    boolean undeploy(String name) throws OperationalStringException, RemoteException;
    void removeUndeployed(String name) throws RemoteException;
}
