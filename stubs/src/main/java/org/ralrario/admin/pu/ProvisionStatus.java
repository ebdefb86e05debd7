// Stand-in for the grid platform's ProvisionStatus.
package org.ralrario.admin.pu;

public enum ProvisionStatus {
    ATTEMPT, SUCCESS, FAILURE, PENDING
}
