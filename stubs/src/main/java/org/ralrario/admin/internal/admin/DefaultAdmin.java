// Stand-in for the grid platform's admin: the entry point to the machines, containers,
// processing units and spaces of the grid.
package org.ralrario.admin.internal.admin;

public class DefaultAdmin {

    public DefaultAdmin(boolean singleThreadedEventListeners, boolean useDaemonThreads) {
    }
}
