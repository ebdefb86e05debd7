// Stand-in for the grid platform's ProcessingUnitType.
package org.ralrario.admin.pu;

public enum ProcessingUnitType {
    STATEFUL, STATELESS, WEB, MIRROR, DATA_GATEWAY, UNKNOWN
}
