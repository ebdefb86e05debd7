// Stand-in for the grid platform's GridServiceAgents.
package org.ralrario.admin.gsa;

import java.util.Map;

public interface GridServiceAgents extends Iterable<GridServiceAgent> {
    Map<String, GridServiceAgent> getHostAddress();
}
