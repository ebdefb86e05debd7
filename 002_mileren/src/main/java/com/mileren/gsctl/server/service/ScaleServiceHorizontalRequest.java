/*
 * The JSON body of a horizontal scale request: the service name, the target number of partitions,
 * and the memory (MB) and CPU (MHz) to give new partitions. The fields are boxed, so fields
 * missing from the JSON stay null. Setters return this so calls can be chained, and toString feeds
 * the debug log.
 */
package com.mileren.gsctl.server.service;

public class ScaleServiceHorizontalRequest {
    private String name;
    /**
     * Compared with the current partition count by unboxing, so it must be non-null when scaling
     * is attempted.
     */
    private Integer targetSize;
    /**
     * Required to be non-zero when scaling out, and it is also converted to a string for the
     * dry-run data.
     */
    private Integer memoryMB;
    private Integer cpuMhz;

    public ScaleServiceHorizontalRequest() {
    }

    public ScaleServiceHorizontalRequest(String name, Integer targetSize, Integer memoryMB, Integer cpuMhz) {
        this.name = name;
        this.targetSize = targetSize;
        this.memoryMB = memoryMB;
        this.cpuMhz = cpuMhz;
    }

    public String getName() {
        return name;
    }

    public ScaleServiceHorizontalRequest setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getTargetSize() {
        return targetSize;
    }

    public ScaleServiceHorizontalRequest setTargetSize(Integer targetSize) {
        this.targetSize = targetSize;
        return this;
    }

    public Integer getMemoryMB() {
        return memoryMB;
    }

    public ScaleServiceHorizontalRequest setMemoryMB(Integer memoryMB) {
        this.memoryMB = memoryMB;
        return this;
    }

    public Integer getCpuMhz() {
        return cpuMhz;
    }

    public ScaleServiceHorizontalRequest setCpuMhz(Integer cpuMhz) {
        this.cpuMhz = cpuMhz;
        return this;
    }

    @Override
    public String toString() {
        return "ScaleServiceHorizontalRequest{" +
                "name='" + name + '\'' +
                ", targetSize=" + targetSize +
                ", memoryMB=" + memoryMB +
                ", cpuMhz=" + cpuMhz +
                '}';
    }
}
