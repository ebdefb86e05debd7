// Stand-in for the grid platform's agent of a machine: it starts containers as JVM processes of
// this machine (their output in <work>/logs), kills and restarts them.
package org.ralrario.admin.internal.gsa;

import com.mileren.heap.space.SpaceHeapAnalyzer;
import com.mileren.internal.io.FileUtils;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.mileren.start.SystemLocations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.ralrario.admin.AdminException;
import org.ralrario.admin.LogEntries;
import org.ralrario.admin.LogEntry;
import org.ralrario.admin.LogEntryMatcher;
import org.ralrario.admin.dump.DumpDownloadListener;
import org.ralrario.admin.dump.DumpResult;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.gsa.GridServiceContainerOptions;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.gsc.GridServiceContainers;
import org.ralrario.admin.internal.dump.InternalDumpResult;
import org.ralrario.admin.internal.gsc.ContainerProcess;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainer;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainers;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.vm.VirtualMachineDetails;

public class DefaultGridServiceAgent implements GridServiceAgent {
    private final Machine machine;
    private final DefaultGridServiceContainers containers;
    private final AtomicInteger agentIds = new AtomicInteger();

    public DefaultGridServiceAgent(Machine machine, DefaultGridServiceContainers containers) {
        this.machine = machine;
        this.containers = containers;
    }

    @Override
    public Machine getMachine() {
        return machine;
    }

    @Override
    public GridServiceContainers getGridServiceContainers() {
        return containers.filter(container -> container.getGridServiceAgent() == this);
    }

    /** Starts a container with the options and returns its agent id. */
    public int internalStartGridService(GridServiceContainerOptions options) {
        int agentId = agentIds.incrementAndGet();
        containers.add(start(agentId, options));
        return agentId;
    }

    private DefaultGridServiceContainer start(int agentId, GridServiceContainerOptions options) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        String memory = options.getMemory() == null || options.getMemory().isEmpty() ? "256m" : options.getMemory();
        command.add("-Xmx" + memory);
        command.addAll(options.getVmOptions());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ContainerProcess.class.getName());
        try {
            File log = logFile(agentId);
            log.getParentFile().mkdirs();
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
            DefaultGridServiceContainer container = new DefaultGridServiceContainer(this, agentId, options.getZone(), process, toBytes(memory));
            process.onExit().thenRun(() -> containers.remove(container));
            return container;
        } catch (IOException e) {
            throw new AdminException("Failed to start a container on " + machine.getHostName(), e);
        }
    }

    public void kill(DefaultGridServiceContainer container) {
        container.destroy();
        containers.remove(container);
    }

    /** Starts the container's process again, as a new container with the same agent id and its instances. */
    public void restart(DefaultGridServiceContainer container) {
        VirtualMachineDetails details = container.getVirtualMachine().getDetails();
        kill(container);
        List<String> vmOptions = new ArrayList<>();
        for (String argument : details.getInputArguments())
            if (argument.startsWith("-") && !argument.startsWith("-Xmx") && !argument.equals("-cp"))
                vmOptions.add(argument);
        DefaultGridServiceContainer restarted = start(container.getAgentId(), GridServiceContainerOptions.builder()
                .memory(details.getMemoryHeapMaxInBytes() / (1024 * 1024) + "m")
                .zone(container.getExactZones().getZones().stream().findFirst().orElse(""))
                .vmOptions(vmOptions).build());
        containers.add(restarted);
        for (ProcessingUnitInstance instance : container.getProcessingUnitInstances())
            instance.relocate(restarted);
    }

    /** Removes the tiered-storage data that the space's instances kept on this machine. */
    public void deleteTieredStorageSpaceData(String spaceName) {
        FileUtils.deleteFileOrDirectoryIfExists(SystemLocations.singleton().work("tiered-storage").resolve(spaceName).toFile());
    }

    public LogEntries logEntries(DefaultGridServiceContainer container, LogEntryMatcher matcher) {
        List<String> lines;
        try {
            lines = Files.readAllLines(logFile(container.getAgentId()).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            lines = Collections.emptyList();
        }
        List<LogEntry> entries = new ArrayList<>();
        for (String line : matcher.select(lines))
            entries.add(() -> line + "\n");
        return () -> entries;
    }

    /**
     * A dump of the container: its details and its log, as a zip file; asked for a heap analysis
     * of a space ("heap-analysis", "space-name"), also the report of that space's heap usage. The
     * space instances live in this process, so its heap is the one analysed.
     */
    public DumpResult generateDump(DefaultGridServiceContainer container, String cause, Map<String, Object> context) {
        DumpResult zip = zip(dumpFiles(container, cause, ""));
        if (context == null || !"true".equals(String.valueOf(context.get("heap-analysis"))))
            return zip;
        String heapReportJson;
        try {
            Path dump = Files.createTempDirectory("heap").resolve("heap.hprof");
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.toString(), true);
            try {
                heapReportJson = SpaceHeapAnalyzer.analyze(dump, false).heapJson(String.valueOf(context.get("space-name"))).toJSONString();
            } finally {
                FileUtils.deleteFileOrDirectoryIfExists(dump.getParent().toFile());
            }
        } catch (IOException e) {
            throw new AdminException("Failed to analyse the heap of " + container.getId(), e);
        }
        return new InternalDumpResult() {
            public String getHeapReportJson() { return heapReportJson; }
            public long downloadSize() { return zip.downloadSize(); }
            public void download(File target, DumpDownloadListener listener) throws IOException { zip.download(target, listener); }
        };
    }

    /** The files of the container's dump, their names under the prefix. */
    public Map<String, byte[]> dumpFiles(DefaultGridServiceContainer container, String cause, String prefix) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(prefix + "details.txt", ("cause: " + cause + "\ncontainer: " + container.getId() + "\npid: "
                + container.getVirtualMachine().getDetails().getPid() + "\n").getBytes(StandardCharsets.UTF_8));
        File log = logFile(container.getAgentId());
        try {
            files.put(prefix + log.getName(), Files.readAllBytes(log.toPath()));
        } catch (IOException e) {
            files.put(prefix + "log-error.txt", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    /** The files as a zip file. */
    public static DumpResult zip(Map<String, byte[]> files) {
        long size = files.values().stream().mapToLong(bytes -> bytes.length).sum();
        return new DumpResult() {
            public long downloadSize() {
                return size;
            }

            public void download(File target, DumpDownloadListener listener) throws IOException {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
                    for (Map.Entry<String, byte[]> file : files.entrySet()) {
                        zip.putNextEntry(new ZipEntry(file.getKey()));
                        zip.write(file.getValue());
                        zip.closeEntry();
                    }
                }
                if (listener != null)
                    listener.onDownload(size, size);
            }
        };
    }

    private File logFile(int agentId) {
        Path logs = SystemLocations.singleton().work("logs");
        return logs.resolve("gsc-" + agentId + ".log").toFile();
    }

    private static long toBytes(String memory) {
        String value = memory.trim().toLowerCase();
        long factor = value.endsWith("g") ? 1024L * 1024 * 1024 : value.endsWith("m") ? 1024L * 1024 : value.endsWith("k") ? 1024 : 1;
        return Long.parseLong(factor == 1 ? value : value.substring(0, value.length() - 1)) * factor;
    }
}
