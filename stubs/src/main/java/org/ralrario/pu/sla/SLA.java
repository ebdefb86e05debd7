// Stand-in for the grid platform's SLA.
package org.ralrario.pu.sla;

import java.io.Serializable;

public class SLA implements Serializable {
    private int numberOfInstances;
    public int getNumberOfInstances() { return numberOfInstances; }
    public void setNumberOfInstances(int numberOfInstances) { this.numberOfInstances = numberOfInstances; }
}
