// Stand-in for the grid platform's admin: the grid as this process sees it. It holds this
// machine with one agent and one manager, the containers the agent starts, the processing units
// and spaces deployed into them, an attribute store, and the driver of the manager cluster type
// that SystemInfo gives (ServiceGrid, ElasticGrid or Kubernetes), which deploys.
package org.ralrario.admin.internal.admin;

import com.mileren.admin.ManagerClusterType;
import com.mileren.attribute_store.AttributeStore;
import com.mileren.attribute_store.SharedLockProvider;
import com.mileren.metrics.MetricManager;
import com.mileren.metrics.hsqldb.HsqlDbReporter;
import com.mileren.security.service.SecuredService;
import com.mileren.start.SystemInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.ralrario.admin.Admin;
import org.ralrario.admin.dump.DumpGeneratedListener;
import org.ralrario.admin.dump.DumpProvider;
import org.ralrario.admin.dump.DumpResult;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.gsa.GridServiceAgents;
import org.ralrario.admin.gsa.GridServiceContainerOptions;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.gsc.GridServiceContainers;
import org.ralrario.admin.gsm.GridServiceManager;
import org.ralrario.admin.gsm.GridServiceManagers;
import org.ralrario.admin.internal.AdminLogger;
import org.ralrario.admin.internal.DiscoveryService;
import org.ralrario.admin.internal.ScaleVerticalManager;
import org.ralrario.admin.internal.driver.ElasticGridAdminDriver;
import org.ralrario.admin.internal.driver.InternalAdminDriver;
import org.ralrario.admin.internal.driver.KubernetesAdminDriver;
import org.ralrario.admin.internal.gsa.DefaultGridServiceAgent;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainer;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainers;
import org.ralrario.admin.internal.gsm.DefaultGridServiceManager;
import org.ralrario.admin.internal.machine.DefaultMachine;
import org.ralrario.admin.internal.pu.DefaultProcessingUnit;
import org.ralrario.admin.internal.pu.DefaultProcessingUnits;
import org.ralrario.admin.internal.space.DefaultSpace;
import org.ralrario.admin.internal.space.DefaultSpaceInstance;
import org.ralrario.admin.internal.space.DefaultSpaces;
import org.ralrario.admin.internal.support.EventManagerImpl;
import org.ralrario.admin.internal.support.InMemoryAttributeStore;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.machine.Machines;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnits;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceProvisionStatusChangedEvent;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceProvisionStatusChangedEventListener;
import org.ralrario.admin.space.Space;
import org.ralrario.admin.space.Spaces;
import org.ralrario.admin.space.events.SpaceInstanceAddedEventListener;
import org.slf4j.LoggerFactory;

public class DefaultAdmin implements Admin, InternalAdmin {
    private final ExecutorService executor = Executors.newCachedThreadPool(daemon("admin-operation"));
    /** Runs the metrics reporter and the elastic grid's discovery. */
    private final ScheduledExecutorService monitor = Executors.newScheduledThreadPool(2, daemon("admin-monitor"));
    private final DefaultGridServiceContainers containers = new DefaultGridServiceContainers();
    private final DefaultProcessingUnits processingUnits = new DefaultProcessingUnits();
    private final DefaultSpaces spaces = new DefaultSpaces(() -> processingUnits);
    private final InMemoryAttributeStore attributeStore = new InMemoryAttributeStore();
    private final EventManagerImpl<ProcessingUnitInstanceProvisionStatusChangedEventListener> provisionListeners = new EventManagerImpl<>();
    private final DefaultMachine machine = new DefaultMachine(this);
    private final DefaultGridServiceAgent agent = new DefaultGridServiceAgent(machine, containers);
    private final DefaultGridServiceManager manager = new DefaultGridServiceManager(this, machine);
    private InternalAdminDriver driver;
    private int statisticsHistorySize = 1;

    /** The containers it starts end with this process. */
    public DefaultAdmin(boolean singleThreadedEventListeners, boolean useDaemonThreads) {
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    /** Starts the metrics reporter that the metrics configuration defines, and in the elastic grid its discovery. */
    public void begin() {
        if (MetricManager.acquire().isMetricReporterDefined(HsqlDbReporter.class.getName()))
            new HsqlDbReporter(this).start(monitor);
        if (getManagerClusterInfo().getManagerClusterType() == ManagerClusterType.ELASTIC_GRID)
            monitor.scheduleWithFixedDelay(new ElasticGridDiscovery(this), 0, 2, TimeUnit.SECONDS);
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Stops the containers it started. */
    public void close() {
        for (GridServiceContainer container : containers.getContainers())
            ((DefaultGridServiceContainer) container).destroy();
        executor.shutdownNow();
        monitor.shutdownNow();
    }

    public void login(SecuredService service) {
    }

    public void startStatisticsMonitor() {
    }

    public void setStatisticsHistorySize(int size) {
        this.statisticsHistorySize = size;
    }

    public DiscoveryService getDiscoveryService() {
        return () -> {
        };
    }

    public AdminLogger getAdminLogger() {
        return (message, error) -> LoggerFactory.getLogger(DefaultAdmin.class).error(message, error);
    }

    @Override
    public ProcessingUnits getProcessingUnits() {
        return processingUnits;
    }

    @Override
    public Spaces getSpaces() {
        return spaces;
    }

    public Machines getMachines() {
        return new Machines() {
            public Machine[] getMachines() { return new Machine[]{machine}; }
            public Machine getMachineByHostName(String hostName) { return matches(hostName) ? machine : null; }
            public Machine getMachineByHostAddress(String hostAddress) { return matches(hostAddress) ? machine : null; }
        };
    }

    private boolean matches(String host) {
        return host != null && (host.equals(machine.getHostName()) || host.equals(machine.getHostAddress())
                || host.equals("localhost") || host.equals("127.0.0.1"));
    }

    public GridServiceContainers getGridServiceContainers() {
        return containers;
    }

    public GridServiceAgent getGridServiceAgent() {
        return agent;
    }

    @Override
    public GridServiceAgents getGridServiceAgents() {
        return new GridServiceAgents() {
            public Map<String, GridServiceAgent> getHostAddress() { return Collections.singletonMap(machine.getHostAddress(), agent); }
            public Iterator<GridServiceAgent> iterator() { return Collections.<GridServiceAgent>singletonList(agent).iterator(); }
        };
    }

    @Override
    public GridServiceManagers getGridServiceManagers() {
        return new GridServiceManagers() {
            public GridServiceManager[] getManagers() { return new GridServiceManager[]{manager}; }
            public Iterator<GridServiceManager> iterator() { return Collections.<GridServiceManager>singletonList(manager).iterator(); }
        };
    }

    @Override
    public String[] getGroups() {
        return new String[]{"mileren"};
    }

    @Override
    public Object getLocators() {
        return machine.getHostAddress();
    }

    @Override
    public AttributeStore getAttributeStore() {
        return attributeStore;
    }

    @Override
    public SharedLockProvider getSharedLockProvider() {
        return attributeStore;
    }

    @Override
    public ManagerClusterInfo getManagerClusterInfo() {
        SystemInfo.ManagerClusterInfo info = SystemInfo.singleton().getManagerClusterInfo();
        return new ManagerClusterInfo() {
            public String getZookeeperConnectionString() { return String.join(",", info.getHosts()) + ":2181"; }
            public Collection<String> getManagers() { return info.getHosts(); }
            public Collection<String> getHosts() { return info.getHosts(); }
            public ManagerClusterType getManagerClusterType() { return info.getManagerClusterType(); }
        };
    }

    /** Keeps the partitions that exist, refusing any other. */
    public ScaleVerticalManager getScaleVerticalManager() {
        return (puName, partitionIds) -> {
            ProcessingUnit pu = processingUnits.getProcessingUnit(puName);
            if (pu == null)
                throw new IllegalArgumentException("Processing unit [" + puName + "] is not deployed");
            for (Integer partitionId : partitionIds)
                if (partitionId < 1 || partitionId > pu.getPlannedNumberOfPartitions())
                    throw new IllegalArgumentException("Partition [" + partitionId + "] of [" + puName + "] does not exist");
            return partitionIds;
        };
    }

    /** The driver of the manager cluster type that SystemInfo gives. */
    public synchronized InternalAdminDriver waitForDriver() {
        if (driver == null) {
            ManagerClusterType type = getManagerClusterInfo().getManagerClusterType();
            driver = type == ManagerClusterType.ELASTIC_GRID ? new ElasticGridAdminDriver(this)
                    : type == ManagerClusterType.KUBERNETES ? new KubernetesAdminDriver(this) : manager.getDriver();
        }
        return driver;
    }

    public void scheduleAdminOperation(Runnable operation) {
        executor.execute(operation);
    }

    public void addEventListener(Object listener) {
        if (listener instanceof ProcessingUnitInstanceProvisionStatusChangedEventListener)
            provisionListeners.add((ProcessingUnitInstanceProvisionStatusChangedEventListener) listener);
        if (listener instanceof SpaceInstanceAddedEventListener)
            spaces.getSpaceInstanceAdded().add((SpaceInstanceAddedEventListener) listener);
    }

    public void removeEventListener(Object listener) {
        if (listener instanceof ProcessingUnitInstanceProvisionStatusChangedEventListener)
            provisionListeners.remove((ProcessingUnitInstanceProvisionStatusChangedEventListener) listener);
        if (listener instanceof SpaceInstanceAddedEventListener)
            spaces.getSpaceInstanceAdded().remove((SpaceInstanceAddedEventListener) listener);
    }

    /** The container with the fewest instances that still has room for one of the unit, or a new one. */
    public DefaultGridServiceContainer containerFor(DefaultProcessingUnit pu) {
        return Arrays.stream(containers.getContainers()).map(c -> (DefaultGridServiceContainer) c)
                .filter(DefaultGridServiceContainer::isAlive)
                .filter(c -> pu.getMaxInstancesPerVM() <= 0 || Arrays.stream(c.getProcessingUnitInstances())
                        .filter(i -> i.getName().equals(pu.getName())).count() < pu.getMaxInstancesPerVM())
                .min(Comparator.comparingInt(c -> c.getProcessingUnitInstances().length))
                .orElseGet(this::startContainer);
    }

    /** Another container than the given one, started if needed. */
    public DefaultGridServiceContainer otherContainer(DefaultGridServiceContainer from) {
        return Arrays.stream(containers.getContainers()).filter(c -> c != from).map(c -> (DefaultGridServiceContainer) c).findFirst()
                .orElseGet(this::startContainer);
    }

    /** A new container, started by this machine's agent. */
    public DefaultGridServiceContainer startContainer() {
        int agentId = agent.internalStartGridService(GridServiceContainerOptions.builder().build());
        return (DefaultGridServiceContainer) Arrays.stream(containers.getContainers()).filter(c -> c.getAgentId() == agentId).findFirst().get();
    }

    public void spaceInstanceAdded(DefaultSpace space, DefaultSpaceInstance instance) {
        spaces.fireAdded(instance);
    }

    public void processingUnitInstanceProvisioned(ProcessingUnitInstanceProvisionStatusChangedEvent event) {
        provisionListeners.fire(listener -> listener.processingUnitInstanceProvisionStatusChanged(event));
    }

    @Override
    public DumpResult generateDump(String cause, Map<String, Object> context, String... processors) {
        Set<DumpProvider> providers = new HashSet<>(Arrays.asList(containers.getContainers()));
        return generateDump(providers, null, cause, context, processors);
    }

    /** One zip file: the dump of each container in turn, in a folder named after it. */
    @Override
    public DumpResult generateDump(Set<DumpProvider> providers, DumpGeneratedListener listener, String cause, Map<String, Object> context, String... processors) {
        List<DumpProvider> list = new java.util.ArrayList<>(providers);
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof DefaultGridServiceContainer))
                continue;
            DefaultGridServiceContainer container = (DefaultGridServiceContainer) list.get(i);
            Map<String, byte[]> containerFiles = agent.dumpFiles(container, cause, container.getId() + "/");
            files.putAll(containerFiles);
            if (listener != null)
                listener.onGenerated(container, DefaultGridServiceAgent.zip(containerFiles), i + 1, list.size());
        }
        return DefaultGridServiceAgent.zip(files);
    }
}
