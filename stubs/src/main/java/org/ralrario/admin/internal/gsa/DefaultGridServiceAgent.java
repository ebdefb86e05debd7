// Stand-in for the grid platform's agent of a machine: it starts containers as JVM processes of
// this machine (their output in <work>/logs), kills and restarts them.
package org.ralrario.admin.internal.gsa;

import com.mileren.internal.io.FileUtils;
import com.mileren.start.SystemLocations;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.ralrario.admin.internal.gsc.ContainerProcess;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainer;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainers;
import org.ralrario.admin.machine.Machine;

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
            return new DefaultGridServiceContainer(this, agentId, options.getZone(), process, toBytes(memory));
        } catch (IOException e) {
            throw new AdminException("Failed to start a container on " + machine.getHostName(), e);
        }
    }

    public void kill(DefaultGridServiceContainer container) {
        container.destroy();
        containers.remove(container);
    }

    /** Starts the container's process again, as a new container with the same agent id. */
    public void restart(DefaultGridServiceContainer container) {
        kill(container);
        List<String> vmOptions = new ArrayList<>();
        for (String argument : container.getVirtualMachine().getDetails().getInputArguments())
            if (argument.startsWith("-") && !argument.startsWith("-Xmx") && !argument.equals("-cp"))
                vmOptions.add(argument);
        containers.add(start(container.getAgentId(), GridServiceContainerOptions.builder()
                .memory(container.getVirtualMachine().getDetails().getMemoryHeapMaxInBytes() / (1024 * 1024) + "m")
                .zone(container.getExactZones().getZones().stream().findFirst().orElse(""))
                .vmOptions(vmOptions).build()));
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

    /** A dump of the container: its details, as a text file. */
    public DumpResult generateDump(DefaultGridServiceContainer container, String cause) {
        String text = "cause: " + cause + "\ncontainer: " + container.getId() + "\npid: " + container.getVirtualMachine().getDetails().getPid() + "\n";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new DumpResult() {
            public long downloadSize() {
                return bytes.length;
            }

            public void download(File target, DumpDownloadListener listener) throws IOException {
                Files.write(target.toPath(), bytes);
                if (listener != null)
                    listener.onDownload(bytes.length, bytes.length);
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
