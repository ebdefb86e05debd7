// Stand-in for the grid platform's SpaceClusterInfo.
package org.ralrario.admin.space;

public interface SpaceClusterInfo {
    String getSchema();
}
