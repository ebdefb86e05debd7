/*
 * The JSON body of a vertical scale request: the service name, a partition id, new memory (MB) and
 * CPU (MHz), and a timeout in milliseconds. The partition id is used only for stateful services,
 * to choose the partition's job. A null memory or CPU leaves that resource unchanged. The timeout
 * must be non-null, because it is added to the current time to form the deadline.
 */
package com.mileren.gsctl.server.service;

public class ScaleServiceVerticalRequest {
    private String name;
    private Integer partitionId;
    private Integer memoryMB;
    private Integer cpuMhz;
    private Long timeout;

    public ScaleServiceVerticalRequest() {
    }

    public ScaleServiceVerticalRequest(String name, Integer partitionId, Integer memoryMB, Integer cpuMhz, Long timeout) {
        this.name = name;
        this.partitionId = partitionId;
        this.memoryMB = memoryMB;
        this.cpuMhz = cpuMhz;
        this.timeout = timeout;
    }

    public String getName() {
        return name;
    }

    public ScaleServiceVerticalRequest setName(String name) {
        this.name = name;
        return this;
    }


    public Integer getMemoryMB() {
        return memoryMB;
    }

    public ScaleServiceVerticalRequest setMemoryMB(Integer memoryMB) {
        this.memoryMB = memoryMB;
        return this;
    }

    public Integer getCpuMhz() {
        return cpuMhz;
    }

    public ScaleServiceVerticalRequest setCpuMhz(Integer cpuMhz) {
        this.cpuMhz = cpuMhz;
        return this;
    }


    public Integer getPartitionId() {
        return partitionId;
    }

    /**
     * Returns void, unlike setName, setMemoryMB and setCpuMhz, so it cannot be chained.
     */
    public void setPartitionId(Integer partitionId) {
        this.partitionId = partitionId;
    }

    public Long getTimeout() {
        return timeout;
    }

    /**
     * Returns void as well, so it cannot be chained either.
     */
    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "ScaleServiceVerticalRequest{" +
                "name='" + name + '\'' +
                ", partitionId=" + partitionId +
                ", memoryMB=" + memoryMB +
                ", cpuMhz=" + cpuMhz +
                ", timeout=" + timeout +
                '}';
    }
}
