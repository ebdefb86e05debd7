// Stand-in for the grid platform's QuiesceResult.
package org.ralrario.admin.quiesce;

public interface QuiesceResult {
    Object getToken();
}
