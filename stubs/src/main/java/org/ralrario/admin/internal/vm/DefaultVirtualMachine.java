// Stand-in for the grid platform's view of a JVM: a process of this machine. Its details and
// statistics come from that JVM's management beans: this process's own, or, for another process
// (a container), those reached through the JDK's attach API.
package org.ralrario.admin.internal.vm;

import com.sun.tools.attach.AttachNotSupportedException;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.internal.gsc.ContainerProcess;
import org.ralrario.admin.vm.VirtualMachineDetails;
import org.ralrario.admin.vm.VirtualMachineStatistics;

public class DefaultVirtualMachine implements InternalVirtualMachine {
    private final ProcessHandle process;
    private final long maxHeapBytes;
    private GridServiceContainer container;
    private JMXConnector connector;
    /** At the previous statistics: their time, the process's CPU time then and the CPU share since the statistics before. */
    private long lastTime, lastCpuMillis;
    private double lastCpu;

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

    /** The JVM's management beans: this process's own, or another's through the attach API. */
    private synchronized MBeanServerConnection connection() throws IOException {
        if (isCurrent())
            return ManagementFactory.getPlatformMBeanServer();
        if (connector != null) {
            try {
                connector.getConnectionId();
                return connector.getMBeanServerConnection();
            } catch (IOException closed) {
                connector = null;
            }
        }
        if (!process.isAlive())
            throw new IOException("Process " + process.pid() + " has ended");
        try {
            com.sun.tools.attach.VirtualMachine vm = com.sun.tools.attach.VirtualMachine.attach(String.valueOf(process.pid()));
            try {
                connector = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()));
            } finally {
                vm.detach();
            }
        } catch (AttachNotSupportedException e) {
            throw new IOException(e);
        }
        return connector.getMBeanServerConnection();
    }

    @Override
    public GridServiceContainer getGridServiceContainer() {
        return container;
    }

    @Override
    public VirtualMachineDetails getDetails() {
        ProcessHandle.Info info = process.info();
        RuntimeMXBean runtime = null;
        MemoryUsage heap = new MemoryUsage(0, 0, 0, maxHeapBytes), nonHeap = new MemoryUsage(0, 0, 0, -1);
        String[] arguments = info.arguments().orElse(new String[0]);
        String vmName = "", vmVersion = "", vmVendor = "", classPath = "";
        Map<String, String> systemProperties = Collections.emptyMap();
        try {
            MBeanServerConnection connection = connection();
            runtime = ManagementFactory.getPlatformMXBean(connection, RuntimeMXBean.class);
            MemoryMXBean memory = ManagementFactory.getPlatformMXBean(connection, MemoryMXBean.class);
            heap = memory.getHeapMemoryUsage();
            nonHeap = memory.getNonHeapMemoryUsage();
            arguments = runtime.getInputArguments().toArray(new String[0]);
            vmName = runtime.getVmName();
            vmVersion = runtime.getVmVersion();
            vmVendor = runtime.getVmVendor();
            classPath = runtime.getClassPath();
            systemProperties = runtime.getSystemProperties();
        } catch (IOException | RuntimeException unreachable) {
            runtime = null;
        }
        boolean reached = runtime != null;
        String[] inputArguments = arguments;
        String name = vmName, version = vmVersion, vendor = vmVendor, path = classPath;
        Map<String, String> properties = systemProperties;
        long heapInit = heap.getInit(), heapMax = heap.getMax(), nonHeapInit = nonHeap.getInit(), nonHeapMax = nonHeap.getMax();
        return new VirtualMachineDetails() {
            public long getPid() { return process.pid(); }
            public boolean isNA() { return !reached; }
            public long getStartTime() { return info.startInstant().map(i -> i.toEpochMilli()).orElse(0L); }
            public String getJmxUrl() { return null; }
            public String getVmName() { return name; }
            public String getVmVersion() { return version; }
            public String getVmVendor() { return vendor; }
            public String[] getInputArguments() { return inputArguments; }
            public String getBootClassPath() { return ""; }
            public String getClassPath() { return path; }
            public long getMemoryHeapInitInBytes() { return heapInit; }
            public long getMemoryHeapMaxInBytes() { return heapMax; }
            public long getMemoryNonHeapInitInBytes() { return nonHeapInit; }
            public long getMemoryNonHeapMaxInBytes() { return nonHeapMax; }
            public Map<String, String> getSystemProperties() { return properties; }
            public Map<String, String> getEnvironmentVariables() { return isCurrent() ? System.getenv() : Collections.emptyMap(); }
            public double getMemoryHeapMaxInGB() { return heapMax / (1024.0 * 1024 * 1024); }
        };
    }

    @Override
    public VirtualMachineStatistics getStatistics() {
        long now = System.currentTimeMillis();
        ProcessHandle.Info info = process.info();
        long start = info.startInstant().map(i -> i.toEpochMilli()).orElse(now);
        MemoryUsage heap = new MemoryUsage(0, 0, 0, -1), nonHeap = new MemoryUsage(0, 0, 0, -1);
        int threadCount = 0, peakThreadCount = 0;
        long gcCount = 0, gcTime = 0;
        boolean reached;
        try {
            MBeanServerConnection connection = connection();
            MemoryMXBean memory = ManagementFactory.getPlatformMXBean(connection, MemoryMXBean.class);
            heap = memory.getHeapMemoryUsage();
            nonHeap = memory.getNonHeapMemoryUsage();
            ThreadMXBean threads = ManagementFactory.getPlatformMXBean(connection, ThreadMXBean.class);
            threadCount = threads.getThreadCount();
            peakThreadCount = threads.getPeakThreadCount();
            for (GarbageCollectorMXBean gc : ManagementFactory.getPlatformMXBeans(connection, GarbageCollectorMXBean.class)) {
                gcCount += Math.max(0, gc.getCollectionCount());
                gcTime += Math.max(0, gc.getCollectionTime());
            }
            reached = true;
        } catch (IOException | RuntimeException unreachable) {
            reached = false;
        }
        double cpu = cpuShare(now, start, info.totalCpuDuration().map(d -> d.toMillis()).orElse(0L));
        long used = heap.getUsed(), max = heap.getMax() > 0 ? heap.getMax() : maxHeapBytes;
        long committed = heap.getCommitted(), nonHeapUsed = nonHeap.getUsed(), nonHeapCommitted = nonHeap.getCommitted();
        long finalGcCount = gcCount, finalGcTime = gcTime;
        int threads = threadCount, peak = peakThreadCount;
        boolean available = reached && process.isAlive();
        DefaultVirtualMachine vm = this;
        return new VirtualMachineStatistics() {
            public boolean isNA() { return !available; }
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
            public double getMemoryHeapUsedPerc() { return max <= 0 ? 0 : 100.0 * used / max; }
            public double getMemoryHeapUsedInGB() { return used / (1024.0 * 1024 * 1024); }
            public double getCpuPerc() { return cpu; }
            public String getCpuPercFormatted() { return String.format("%.1f%%", 100 * cpu); }
            public VirtualMachineDetails getDetails() { return vm.getDetails(); }
        };
    }

    /**
     * The share of the machine's processors that the process used since the previous statistics
     * (since it started, at the first), a fraction; statistics less than a second apart share it.
     */
    private synchronized double cpuShare(long now, long start, long cpuMillis) {
        long from = lastTime > 0 ? lastTime : start;
        if (now - from >= (lastTime > 0 ? 1000 : 1)) {
            lastCpu = (double) (cpuMillis - lastCpuMillis) / (now - from) / Runtime.getRuntime().availableProcessors();
            lastTime = now;
            lastCpuMillis = cpuMillis;
        }
        return lastCpu;
    }

    @Override
    public VirtualMachineStatistics getLastStatistics() {
        return getStatistics();
    }

    /** Sets the level of the logger in this JVM, or, through its management beans, in the container's. */
    @Override
    public void setLogLevel(String loggerName, String level) {
        if (isCurrent()) {
            setLocalLogLevel(loggerName, level);
            return;
        }
        try {
            connection().invoke(new ObjectName(ContainerProcess.LOGGING), "setLogLevel", new Object[]{loggerName, level},
                    new String[]{String.class.getName(), String.class.getName()});
        } catch (Exception e) {
            throw new IllegalStateException("Failed to set the log level in process " + process.pid(), e);
        }
    }

    public static void setLocalLogLevel(String loggerName, String level) {
        java.util.logging.Logger.getLogger(loggerName).setLevel(java.util.logging.Level.parse(level.toUpperCase()));
    }
}
