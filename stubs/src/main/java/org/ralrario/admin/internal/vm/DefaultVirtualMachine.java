// Stand-in for the grid platform's view of a JVM: a process of this machine. For this process
// the details and statistics come from its management beans; for another process (a container)
// from what the operating system tells of it.
package org.ralrario.admin.internal.vm;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.Map;

import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.vm.VirtualMachineDetails;
import org.ralrario.admin.vm.VirtualMachineStatistics;

public class DefaultVirtualMachine implements InternalVirtualMachine {
    private final ProcessHandle process;
    private final long maxHeapBytes;
    private GridServiceContainer container;

    public DefaultVirtualMachine(ProcessHandle process, long maxHeapBytes) {
        this.process = process;
        this.maxHeapBytes = maxHeapBytes;
    }

    public static DefaultVirtualMachine current() {
        return new DefaultVirtualMachine(ProcessHandle.current(), Runtime.getRuntime().maxMemory());
    }

    public void setGridServiceContainer(GridServiceContainer container) {
        this.container = container;
    }

    private boolean isCurrent() {
        return process.pid() == ProcessHandle.current().pid();
    }

    @Override
    public GridServiceContainer getGridServiceContainer() {
        return container;
    }

    @Override
    public VirtualMachineDetails getDetails() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        boolean current = isCurrent();
        ProcessHandle.Info info = process.info();
        return new VirtualMachineDetails() {
            public long getPid() { return process.pid(); }
            public boolean isNA() { return !process.isAlive(); }
            public long getStartTime() { return info.startInstant().map(i -> i.toEpochMilli()).orElse(0L); }
            public String getJmxUrl() { return null; }
            public String getVmName() { return runtime.getVmName(); }
            public String getVmVersion() { return runtime.getVmVersion(); }
            public String getVmVendor() { return runtime.getVmVendor(); }
            public String[] getInputArguments() {
                return current ? runtime.getInputArguments().toArray(new String[0]) : info.arguments().orElse(new String[0]);
            }
            public String getBootClassPath() { return ""; }
            public String getClassPath() { return current ? runtime.getClassPath() : ""; }
            public long getMemoryHeapInitInBytes() { return current ? ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getInit() : 0; }
            public long getMemoryHeapMaxInBytes() { return maxHeapBytes; }
            public long getMemoryNonHeapInitInBytes() { return current ? ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getInit() : 0; }
            public long getMemoryNonHeapMaxInBytes() { return current ? ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getMax() : 0; }
            public Map<String, String> getSystemProperties() { return current ? runtime.getSystemProperties() : Collections.emptyMap(); }
            public Map<String, String> getEnvironmentVariables() { return current ? System.getenv() : Collections.emptyMap(); }
            public double getMemoryHeapMaxInGB() { return maxHeapBytes / (1024.0 * 1024 * 1024); }
        };
    }

    @Override
    public VirtualMachineStatistics getStatistics() {
        boolean current = isCurrent();
        long now = System.currentTimeMillis();
        ProcessHandle.Info info = process.info();
        long start = info.startInstant().map(i -> i.toEpochMilli()).orElse(now);
        MemoryUsage heap = current ? ManagementFactory.getMemoryMXBean().getHeapMemoryUsage() : new MemoryUsage(0, 0, 0, -1);
        MemoryUsage nonHeap = current ? ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage() : new MemoryUsage(0, 0, 0, -1);
        int threads = current ? ManagementFactory.getThreadMXBean().getThreadCount() : 0;
        int peak = current ? ManagementFactory.getThreadMXBean().getPeakThreadCount() : 0;
        long gcCount = 0, gcTime = 0;
        if (current)
            for (java.lang.management.GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                gcCount += Math.max(0, gc.getCollectionCount());
                gcTime += Math.max(0, gc.getCollectionTime());
            }
        long cpuMillis = info.totalCpuDuration().map(d -> d.toMillis()).orElse(0L);
        double cpu = now > start ? 100.0 * cpuMillis / (now - start) / Runtime.getRuntime().availableProcessors() : 0;
        long used = heap.getUsed();
        long committed = heap.getCommitted(), nonHeapUsed = nonHeap.getUsed(), nonHeapCommitted = nonHeap.getCommitted();
        long finalGcCount = gcCount, finalGcTime = gcTime;
        DefaultVirtualMachine vm = this;
        return new VirtualMachineStatistics() {
            public boolean isNA() { return !process.isAlive(); }
            public long getTimestamp() { return now; }
            public long getUptime() { return now - start; }
            public long getMemoryHeapCommittedInBytes() { return committed; }
            public long getMemoryHeapUsedInBytes() { return used; }
            public long getMemoryNonHeapCommittedInBytes() { return nonHeapCommitted; }
            public long getMemoryNonHeapUsedInBytes() { return nonHeapUsed; }
            public int getThreadCount() { return threads; }
            public int getPeakThreadCount() { return peak; }
            public long getGcCollectionCount() { return finalGcCount; }
            public long getGcCollectionTime() { return finalGcTime; }
            public double getMemoryHeapUsedPerc() { return maxHeapBytes <= 0 ? 0 : 100.0 * used / maxHeapBytes; }
            public double getMemoryHeapUsedInGB() { return used / (1024.0 * 1024 * 1024); }
            public double getCpuPerc() { return cpu; }
            public String getCpuPercFormatted() { return String.format("%.1f%%", cpu); }
            public VirtualMachineDetails getDetails() { return vm.getDetails(); }
        };
    }

    @Override
    public VirtualMachineStatistics getLastStatistics() {
        return getStatistics();
    }

    @Override
    public void setLogLevel(String loggerName, String level) {
        if (isCurrent())
            java.util.logging.Logger.getLogger(loggerName).setLevel(java.util.logging.Level.parse(level.toUpperCase()));
    }
}
