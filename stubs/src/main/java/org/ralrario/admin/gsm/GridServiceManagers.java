// Stand-in for the grid platform's GridServiceManagers.
package org.ralrario.admin.gsm;

public interface GridServiceManagers extends Iterable<GridServiceManager> {
    GridServiceManager[] getManagers();
}
