// Stand-in for the grid platform's ManagerClusterInfo.
package org.ralrario.admin.internal.admin;

import com.mileren.admin.ManagerClusterType;
import java.util.Collection;

public interface ManagerClusterInfo {
    String getZookeeperConnectionString();
    Collection<String> getManagers();
    Collection<String> getHosts();
    ManagerClusterType getManagerClusterType();
}
