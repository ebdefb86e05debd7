// Stand-in for the grid platform's container: a JVM process of this machine that the agent
// started, with the processing unit instances placed in it.
package org.ralrario.admin.internal.gsc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.ralrario.admin.ExactZonesConfig;
import org.ralrario.admin.LogEntries;
import org.ralrario.admin.LogEntryMatcher;
import org.ralrario.admin.Transport;
import org.ralrario.admin.TransportDetails;
import org.ralrario.admin.TransportStatistics;
import org.ralrario.admin.dump.DumpResult;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.internal.gsa.DefaultGridServiceAgent;
import org.ralrario.admin.internal.vm.DefaultVirtualMachine;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.vm.VirtualMachine;

public class DefaultGridServiceContainer implements GridServiceContainer {
    private final DefaultGridServiceAgent agent;
    private final int agentId;
    private final Set<String> zones;
    private final Process process;
    private final DefaultVirtualMachine virtualMachine;
    private final String uid = UUID.randomUUID().toString();
    private final List<ProcessingUnitInstance> instances = Collections.synchronizedList(new ArrayList<>());

    public DefaultGridServiceContainer(DefaultGridServiceAgent agent, int agentId, String zone, Process process, long maxHeapBytes) {
        this.agent = agent;
        this.agentId = agentId;
        this.zones = zone == null || zone.isEmpty() ? Collections.emptySet() : new HashSet<>(Collections.singleton(zone));
        this.process = process;
        this.virtualMachine = new DefaultVirtualMachine(process.toHandle(), maxHeapBytes);
        this.virtualMachine.setGridServiceContainer(this);
    }

    @Override
    public String getId() {
        return "gsc~" + agentId;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public int getAgentId() {
        return agentId;
    }

    @Override
    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    @Override
    public ExactZonesConfig getExactZones() {
        return () -> zones;
    }

    @Override
    public ProcessingUnitInstance[] getProcessingUnitInstances() {
        return instances.toArray(new ProcessingUnitInstance[0]);
    }

    public void addProcessingUnitInstance(ProcessingUnitInstance instance) {
        instances.add(instance);
    }

    public void removeProcessingUnitInstance(ProcessingUnitInstance instance) {
        instances.remove(instance);
    }

    @Override
    public GridServiceAgent getGridServiceAgent() {
        return agent;
    }

    @Override
    public Machine getMachine() {
        return agent.getMachine();
    }

    @Override
    public Transport getTransport() {
        Machine machine = getMachine();
        return new Transport() {
            public TransportDetails getDetails() {
                return new TransportDetails() {
                    public String getHostAddress() { return machine.getHostAddress(); }
                    public String getHostName() { return machine.getHostName(); }
                    public String getBindHost() { return machine.getHostAddress(); }
                    // The port is a fixed 0 in this stub, unlike the grid platform's containers,
                    // which report the port that their transport is bound to.
                    public int getPort() { return 0; }
                    public int getMinThreads() { return 1; }
                    public int getMaxThreads() { return 128; }
                    public boolean isSslEnabled() { return false; }
                };
            }

            public TransportStatistics getStatistics() {
                long now = System.currentTimeMillis();
                return new TransportStatistics() {
                    public boolean isNA() { return !process.isAlive(); }
                    public long getTimestamp() { return now; }
                    // Each count, rate and queue size here is a fixed 0, while the grid platform's
                    // containers report the live figures of their transport.
                    public long getCompletedTaskCount() { return 0; }
                    public double getCompletedTaskPerSecond() { return 0; }
                    public int getActiveThreadsCount() { return 0; }
                    public double getActiveThreadsPerc() { return 0; }
                    public int getQueueSize() { return 0; }
                };
            }
        };
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public void destroy() {
        process.destroy();
    }

    @Override
    public void kill() {
        agent.kill(this);
    }

    @Override
    public void restart() {
        agent.restart(this);
    }

    /** The container's output, as its process wrote it. */
    @Override
    public LogEntries logEntries(LogEntryMatcher matcher) {
        return agent.logEntries(this, matcher);
    }

    @Override
    public DumpResult generateDump(String cause, Map<String, Object> context, String... processors) {
        // The processors are ignored in this stub, so the dump always holds the same details and
        // log files. The grid platform's containers use the processors to choose what goes into
        // the dump.
        return agent.generateDump(this, cause, context);
    }
}
