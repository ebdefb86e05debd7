package org.ralrario.admin.internal.driver.k8s;

/**
 * The memory and cpu limits of a processing unit's container.
 */
public class ResourcesWrapper {
    private String memoryLimit;
    private String cpuLimit;

    public String getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(String memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public String getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(String cpuLimit) {
        this.cpuLimit = cpuLimit;
    }
}
