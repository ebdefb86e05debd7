/*
 * Holds a service's CPU and memory limits with chainable setters; the no-argument constructor
 * starts both at 0, while the two-argument one takes CPU first, then memory, and stores whatever
 * it is given, including null.
 */
package com.mileren.gsctl.server.service;

public class ResourcesResponse {
    private Integer cpuLimit;
    private Integer memoryLimit;

    public ResourcesResponse() {
        this.cpuLimit = 0;
        this.memoryLimit = 0;
    }

    public ResourcesResponse(Integer cpuLimit, Integer memoryLimit) {
        this.cpuLimit = cpuLimit;
        this.memoryLimit = memoryLimit;
    }

    public Integer getCpuLimit() {
        return cpuLimit;
    }

    public ResourcesResponse setCpuLimit(Integer cpuLimit) {
        this.cpuLimit = cpuLimit;
        return this;
    }

    public Integer getMemoryLimit() {
        return memoryLimit;
    }

    public ResourcesResponse setMemoryLimit(Integer memoryLimit) {
        this.memoryLimit = memoryLimit;
        return this;
    }


}
