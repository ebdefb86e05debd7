// Stand-in for the grid platform's GSM.
package com.mileren.grid.gsm;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.List;
import org.jini.rio.core.OperationalStringException;

public interface GSM {
    Object getAdmin() throws RemoteException;
    PUsDetails getPUsDetails() throws RemoteException;
    void scaleIn(String puName, int factor, MarshalledObject<?> sla) throws OperationalStringException, RemoteException;
    void scaleOut(String puName, int factor, MarshalledObject<?> sla) throws OperationalStringException, RemoteException;
    void updateInstanceSla(String puName, List<InstanceRequirement> requirements) throws RemoteException;
    boolean isOrphanInstancesBeingProvisioned(String puName) throws RemoteException;
}
