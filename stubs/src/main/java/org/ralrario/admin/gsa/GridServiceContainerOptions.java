// Stand-in for the grid platform's options of a container to start: memory, zone, JVM options.
package org.ralrario.admin.gsa;

import java.util.ArrayList;
import java.util.List;

public class GridServiceContainerOptions {
    private String memory = "";
    private String zone = "";
    private List<String> vmOptions = new ArrayList<>();

    public static GridServiceContainerOptions builder() {
        return new GridServiceContainerOptions();
    }

    public GridServiceContainerOptions memory(String memory) {
        this.memory = memory;
        return this;
    }

    public GridServiceContainerOptions zone(String zone) {
        this.zone = zone;
        return this;
    }

    public GridServiceContainerOptions vmOptions(List<String> vmOptions) {
        this.vmOptions = vmOptions;
        return this;
    }

    public GridServiceContainerOptions build() {
        return this;
    }

    public String getMemory() {
        return memory;
    }

    public String getZone() {
        return zone;
    }

    public List<String> getVmOptions() {
        return vmOptions;
    }
}
