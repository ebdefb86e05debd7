// Stand-in for the grid platform's ProvisionFailure.
package org.ralrario.admin.pu.events;

public interface ProvisionFailure {
    String getFailureReason();
}
