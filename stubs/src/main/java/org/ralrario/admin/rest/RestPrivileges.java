// Stand-in for the grid platform's privileges of REST actions.
package org.ralrario.admin.rest;

import com.mileren.security.authorities.GridAuthority;
import com.mileren.security.authorities.MonitorAuthority;
import com.mileren.security.authorities.Privilege;

public enum RestPrivileges {
    MONITOR_PU(MonitorAuthority.MonitorPrivilege.MONITOR_PU),
    MONITOR_JVM(MonitorAuthority.MonitorPrivilege.MONITOR_JVM),
    MANAGE_GRID(GridAuthority.GridPrivilege.MANAGE_GRID),
    PROVISION_PU(GridAuthority.GridPrivilege.PROVISION_PU);

    private final Privilege privilege;

    RestPrivileges(Privilege privilege) {
        this.privilege = privilege;
    }

    public Privilege getPrivilege() {
        return privilege;
    }
}
