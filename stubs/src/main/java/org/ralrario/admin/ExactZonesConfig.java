// Stand-in for the grid platform's ExactZonesConfig.
package org.ralrario.admin;

import java.util.Set;

public interface ExactZonesConfig {
    Set<String> getZones();
}
