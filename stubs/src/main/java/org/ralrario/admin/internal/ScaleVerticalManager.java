// Stand-in for the grid platform's ScaleVerticalManager.
package org.ralrario.admin.internal;

import java.util.List;

public interface ScaleVerticalManager {
    List<Integer> validateAndCalculatePartitionsForScale(String puName, List<Integer> partitionIds);
}
