// Stand-in for the grid platform's DeploymentStatus.
package org.ralrario.admin.pu;

public enum DeploymentStatus {
    UNDEPLOYED, SCHEDULED, INTACT, COMPROMISED, BROKEN, UNDEPLOYING
}
