// Stand-in for the grid platform's processing unit: its planned topology, its instances placed
// in containers of this machine (a space instance each when the unit holds a space), quiesce
// state, and its instance events.
package org.ralrario.admin.internal.pu;

import com.mileren.admin.quiesce.QuiesceState;
import com.mileren.grid.gsm.PUDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.ralrario.admin.EventManager;
import org.ralrario.admin.ExactZonesConfig;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.gsm.GridServiceManager;
import org.ralrario.admin.internal.admin.DefaultAdmin;
import org.ralrario.admin.internal.admin.InternalAdmin;
import org.ralrario.admin.internal.driver.UndeployOptions;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainer;
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener;
import org.ralrario.admin.internal.space.DefaultSpace;
import org.ralrario.admin.internal.space.DefaultSpaceInstance;
import org.ralrario.admin.internal.support.EventManagerImpl;
import org.ralrario.admin.pu.DeploymentStatus;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.pu.ProcessingUnitPartition;
import org.ralrario.admin.pu.ProcessingUnitType;
import org.ralrario.admin.pu.ProcessingUnits;
import org.ralrario.admin.pu.ProvisionStatus;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceAddedEventListener;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceLifecycleEventListener;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceProvisionStatusChangedEvent;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceProvisionStatusChangedEventListener;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceRemovedEventListener;
import org.ralrario.admin.pu.events.ProvisionFailure;
import org.ralrario.admin.quiesce.InstancesQuiesceState;
import org.ralrario.admin.quiesce.QuiesceDetails;
import org.ralrario.admin.quiesce.QuiesceRequest;
import org.ralrario.admin.quiesce.QuiesceResult;
import org.ralrario.admin.space.Space;
import org.ralrario.core.properties.BeanLevelProperties;

public class DefaultProcessingUnit implements InternalProcessingUnit {
    private final DefaultAdmin admin;
    private final InternalProcessingUnits processingUnits;
    private final String name;
    private final ProcessingUnitType type;
    private final BeanLevelProperties beanLevelProperties;
    private final Map<?, ?> elasticProperties;
    private final List<DefaultProcessingUnitInstance> instances = new CopyOnWriteArrayList<>();
    /** Of each instance that the elastic grid runs, its allocation. */
    private final Map<DefaultProcessingUnitInstance, String> allocations = new HashMap<>();
    private final EventManagerImpl<ProcessingUnitInstanceAddedEventListener> added = new EventManagerImpl<>(this,
            listener -> instances.forEach(listener::processingUnitInstanceAdded));
    private final EventManagerImpl<ProcessingUnitInstanceRemovedEventListener> removed = new EventManagerImpl<>();
    private final EventManagerImpl<ProcessingUnitInstanceProvisionStatusChangedEventListener> provision = new EventManagerImpl<>(this,
            listener -> instances.forEach(instance -> listener.processingUnitInstanceProvisionStatusChanged(provisioned(instance))));
    private final DefaultSpace space;
    private int numberOfInstances;
    private final int numberOfBackups;
    private int generation;
    private volatile DeploymentStatus status;
    private volatile QuiesceState quiesceState = QuiesceState.UNQUIESCED;
    private volatile String quiesceDescription;
    private boolean stub;
    private String archiveName;
    private int maxInstancesPerVM;
    private int maxInstancesPerMachine;
    private boolean requiresIsolation;
    private GridServiceManager managingGridServiceManager;

    public DefaultProcessingUnit(InternalAdmin admin, InternalProcessingUnits processingUnits, PUDetails details, BeanLevelProperties beanLevelProperties) {
        this.admin = (DefaultAdmin) admin;
        this.processingUnits = processingUnits;
        this.name = details.getName();
        this.type = ProcessingUnitType.valueOf(details.getType());
        this.numberOfInstances = details.getNumberOfInstances();
        this.numberOfBackups = details.getNumberOfBackups();
        this.status = DeploymentStatus.values()[details.getStatus()];
        this.beanLevelProperties = beanLevelProperties;
        this.elasticProperties = details.getElasticProperties() == null ? Collections.emptyMap() : details.getElasticProperties();
        this.space = type == ProcessingUnitType.STATEFUL ? new DefaultSpace(name, numberOfInstances, numberOfBackups) : null;
        this.archiveName = name;
    }

    public void setDeploymentOptions(String archiveName, int maxInstancesPerVM, int maxInstancesPerMachine, boolean requiresIsolation, GridServiceManager manager) {
        this.archiveName = archiveName;
        this.maxInstancesPerVM = maxInstancesPerVM;
        this.maxInstancesPerMachine = maxInstancesPerMachine;
        this.requiresIsolation = requiresIsolation;
        this.managingGridServiceManager = manager;
    }

    /** Places every planned instance. */
    public void provision() {
        if (getPlannedNumberOfPartitions() > 0) {
            for (int partition = 1; partition <= numberOfInstances; partition++)
                for (int backup = 0; backup <= numberOfBackups; backup++)
                    addInstance(partition, backup);
        } else {
            for (int instance = 1; instance <= numberOfInstances; instance++)
                addInstance(instance, 0);
        }
        status = DeploymentStatus.INTACT;
    }

    private void addInstance(int instanceId, int backupId) {
        addInstance(instanceId, backupId, admin.containerFor(this));
    }

    private DefaultProcessingUnitInstance addInstance(int instanceId, int backupId, DefaultGridServiceContainer container) {
        DefaultProcessingUnitInstance instance = new DefaultProcessingUnitInstance(this, instanceId, backupId, container);
        if (space != null) {
            DefaultSpaceInstance spaceInstance = new DefaultSpaceInstance(space, instanceId, backupId, container.getMachine(), container.getVirtualMachine());
            instance.setSpaceInstance(spaceInstance);
            space.add(spaceInstance);
            admin.spaceInstanceAdded(space, spaceInstance);
        }
        container.addProcessingUnitInstance(instance);
        ProcessingUnitInstanceProvisionStatusChangedEvent event = provisioned(instance);
        synchronized (this) {
            instances.add(instance);
            added.fire(listener -> listener.processingUnitInstanceAdded(instance));
            provision.fire(listener -> listener.processingUnitInstanceProvisionStatusChanged(event));
        }
        admin.processingUnitInstanceProvisioned(event);
        return instance;
    }

    private ProcessingUnitInstanceProvisionStatusChangedEvent provisioned(DefaultProcessingUnitInstance instance) {
        DefaultProcessingUnit pu = this;
        return new ProcessingUnitInstanceProvisionStatusChangedEvent() {
            public org.ralrario.admin.pu.ProcessingUnit getProcessingUnit() { return pu; }
            public String getProcessingUnitInstanceName() { return instance.getProcessingUnitInstanceName(); }
            public ProvisionStatus getNewStatus() { return ProvisionStatus.SUCCESS; }
            public ProvisionFailure getProvisionFailure() { return null; }
        };
    }

    void removeInstance(DefaultProcessingUnitInstance instance, boolean planned) {
        if (!instances.remove(instance))
            return;
        ((DefaultGridServiceContainer) instance.getGridServiceContainer()).removeProcessingUnitInstance(instance);
        if (space != null && instance.getSpaceInstance() != null)
            space.remove((DefaultSpaceInstance) instance.getSpaceInstance());
        if (planned && getPlannedNumberOfPartitions() == 0)
            numberOfInstances--;
        removed.fire(listener -> listener.processingUnitInstanceRemoved(instance));
    }

    /** Moves the instance to the given container, or to another one. */
    void relocate(DefaultProcessingUnitInstance instance, DefaultGridServiceContainer target) {
        DefaultGridServiceContainer from = (DefaultGridServiceContainer) instance.getGridServiceContainer();
        DefaultGridServiceContainer to = target != null ? target : admin.otherContainer(from);
        removed.fire(listener -> listener.processingUnitInstanceRemoved(instance));
        from.removeProcessingUnitInstance(instance);
        instance.setContainer(to);
        to.addProcessingUnitInstance(instance);
        added.fire(listener -> listener.processingUnitInstanceAdded(instance));
    }

    /**
     * Keeps, of the instances that run elsewhere (the elastic grid's allocations), each given
     * {instanceId, backupId} with the allocation that runs it, in a container of that allocation's
     * own, as its task runs one: places those not placed and removes, with their container, those
     * whose allocation is gone.
     */
    public synchronized void keepInstances(Map<List<Integer>, String> running) {
        for (DefaultProcessingUnitInstance instance : instances)
            if (!allocations.get(instance).equals(running.get(Arrays.asList(instance.getInstanceId(), instance.getBackupId())))) {
                removeInstance(instance, false);
                allocations.remove(instance);
                instance.getGridServiceContainer().kill();
            }
        running.forEach((ids, allocation) -> {
            if (!allocations.containsValue(allocation))
                allocations.put(addInstance(ids.get(0), ids.get(1), admin.startContainer()), allocation);
        });
    }

    /** Removes every instance; the unit then is undeployed. */
    public void removeAll() {
        status = DeploymentStatus.UNDEPLOYING;
        for (DefaultProcessingUnitInstance instance : instances)
            removeInstance(instance, false);
        status = DeploymentStatus.UNDEPLOYED;
    }

    @Override public String getName() { return name; }
    @Override public ProcessingUnitType getType() { return type; }
    @Override public String getArchiveName() { return archiveName; }
    @Override public DeploymentStatus getStatus() { return status; }
    @Override public void setStatus(int status) { this.status = DeploymentStatus.values()[status]; }
    @Override public void setStub(boolean stub) { this.stub = stub; }
    @Override public boolean isStub() { return stub; }
    @Override public boolean canIncrementInstance() { return getPlannedNumberOfPartitions() == 0; }
    @Override public boolean canDecrementInstance() { return getPlannedNumberOfPartitions() == 0 && instances.size() > 1; }

    @Override
    public QuiesceDetails getQuiesceDetails() {
        List<String> quiesced = quiesceState == QuiesceState.QUIESCED
                ? instances.stream().map(DefaultProcessingUnitInstance::getId).collect(Collectors.toList()) : Collections.emptyList();
        return new QuiesceDetails() {
            public QuiesceState getStatus() { return quiesceState; }
            public String getDescription() { return quiesceDescription == null ? "" : quiesceDescription; }
            public InstancesQuiesceState getInstancesQuiesceState() {
                return new InstancesQuiesceState() {
                    public Map<String, Object> getFailedToQuiesceInstances() { return Collections.emptyMap(); }
                    public int getMissingInstancesCount() { return Math.max(0, getPlannedNumberOfInstances() - instances.size()); }
                    public Collection<String> getQuiescedInstances() { return quiesced; }
                };
            }
        };
    }

    @Override
    public QuiesceResult quiesce(QuiesceRequest request) {
        quiesceState = QuiesceState.QUIESCED;
        quiesceDescription = request.getDescription();
        String token = UUID.randomUUID().toString();
        return () -> token;
    }

    @Override
    public void unquiesce(QuiesceRequest request) {
        quiesceState = QuiesceState.UNQUIESCED;
        quiesceDescription = request.getDescription();
    }

    @Override public ProcessingUnitInstance[] getInstances() { return instances.toArray(new ProcessingUnitInstance[0]); }
    @Override public Space[] getSpaces() { return space == null ? new Space[0] : new Space[]{space}; }
    @Override public Space getSpace() { return space; }
    @Override public boolean isRequiresIsolation() { return requiresIsolation; }
    @Override public ExactZonesConfig getRequiredContainerZones() { return Collections::emptySet; }
    @Override public Collection<String> getPrimaryZones() { return Collections.emptyList(); }
    @Override public int getMaxInstancesPerVM() { return maxInstancesPerVM; }
    @Override public int getMaxInstancesPerMachine() { return maxInstancesPerMachine; }
    @Override public int getPlannedNumberOfInstances() { return getPlannedNumberOfPartitions() > 0 ? numberOfInstances * (numberOfBackups + 1) : numberOfInstances; }
    @Override public int getPlannedNumberOfPartitions() { return type == ProcessingUnitType.STATEFUL ? numberOfInstances : 0; }
    @Override public int getNumberOfBackups() { return numberOfBackups; }

    @Override
    public ProcessingUnitPartition[] getPartitions() {
        int partitions = Math.max(getPlannedNumberOfPartitions(), instances.stream().mapToInt(DefaultProcessingUnitInstance::getInstanceId).max().orElse(0));
        ProcessingUnitPartition[] result = new ProcessingUnitPartition[partitions];
        for (int i = 0; i < partitions; i++)
            result[i] = getPartition(i);
        return result;
    }

    @Override
    public ProcessingUnitPartition getPartition(int partitionId) {
        DefaultProcessingUnit pu = this;
        List<ProcessingUnitInstance> members = instances.stream().filter(i -> i.getInstanceId() == partitionId + 1).collect(Collectors.toList());
        return new ProcessingUnitPartition() {
            public int getPartitionId() { return partitionId; }
            public ProcessingUnitInstance[] getInstances() { return members.toArray(new ProcessingUnitInstance[0]); }
            public ProcessingUnitInstance getBackup() { return members.stream().filter(i -> i.getBackupId() > 0).findFirst().orElse(null); }
            public org.ralrario.admin.pu.ProcessingUnit getProcessingUnit() { return pu; }
        };
    }

    @Override public BeanLevelProperties getBeanLevelProperties() { return beanLevelProperties; }
    @Override public GridServiceManager getManagingGridServiceManager() { return managingGridServiceManager; }
    @Override public GridServiceManager[] getBackupGridServiceManagers() { return new GridServiceManager[0]; }

    @Override
    public GridServiceContainer[] getGridServiceContainers() {
        return instances.stream().map(DefaultProcessingUnitInstance::getGridServiceContainer).distinct().toArray(GridServiceContainer[]::new);
    }

    @Override
    public void setLogLevel(String loggerName, String level) {
        for (GridServiceContainer container : getGridServiceContainers())
            container.getVirtualMachine().setLogLevel(loggerName, level);
    }

    @Override
    public void incrementInstance() {
        numberOfInstances++;
        addInstance(instances.stream().mapToInt(DefaultProcessingUnitInstance::getInstanceId).max().orElse(0) + 1, 0);
    }

    @Override
    public CompletableFuture<?> undeployAsync(UndeployOptions options) {
        return admin.waitForDriver().undeployAsync(this, options);
    }

    @Override public ProcessingUnits getProcessingUnits() { return processingUnits; }
    @Override public EventManager<ProcessingUnitInstanceAddedEventListener> getProcessingUnitInstanceAdded() { return added; }
    @Override public EventManager<ProcessingUnitInstanceRemovedEventListener> getProcessingUnitInstanceRemoved() { return removed; }
    @Override public EventManager<ProcessingUnitInstanceProvisionStatusChangedEventListener> getProcessingUnitInstanceProvisionStatusChanged() { return provision; }

    @Override
    public void addLifecycleListener(ProcessingUnitInstanceLifecycleEventListener listener) {
        added.add(listener);
        removed.add(listener);
    }

    @Override
    public void removeLifecycleListener(ProcessingUnitInstanceLifecycleEventListener listener) {
        added.remove(listener);
        removed.remove(listener);
    }

    @Override public String getClusterSchema() { return getPlannedNumberOfPartitions() > 0 ? (numberOfBackups > 0 ? "partitioned-sync2backup" : "partitioned") : null; }

    @Override
    public ClusterTopology getClusterTopology() {
        Map<Integer, Collection<Integer>> chunks = new HashMap<>();
        for (int partition = 1; partition <= getPlannedNumberOfPartitions(); partition++)
            chunks.put(partition, Collections.singletonList(partition - 1));
        int currentGeneration = generation;
        return new ClusterTopology() {
            public int getGeneration() { return currentGeneration; }
            public String getSchema() { return getClusterSchema(); }
            public int getNumberOfInstances() { return numberOfInstances; }
            public int getNumberOfBackups() { return numberOfBackups; }
            public Map<Integer, Collection<Integer>> getPartitionsToChunksMap() { return chunks; }
        };
    }

    /** Adds or removes whole partitions to reach the target; a new generation of the topology. */
    @Override
    public void scaleHorizontal(int target, String memory, String cpu) {
        if (getPlannedNumberOfPartitions() == 0)
            throw new IllegalArgumentException("Processing unit [" + name + "] is not partitioned");
        while (numberOfInstances < target) {
            numberOfInstances++;
            for (int backup = 0; backup <= numberOfBackups; backup++)
                addInstance(numberOfInstances, backup);
        }
        while (numberOfInstances > target) {
            int partition = numberOfInstances--;
            new ArrayList<>(instances).stream().filter(i -> i.getInstanceId() == partition).forEach(i -> removeInstance(i, false));
        }
        generation++;
    }

    /** Hands each partition, all of them when none is given, to the driver of the cluster type, which tells the listener. */
    @Override
    public void scaleVertical(List<Integer> partitionIds, String memory, String cpu, long timeout, PuScaleVStatusChangedEventListener listener) {
        for (int partitionId : partitionIds.isEmpty() ? java.util.stream.IntStream.rangeClosed(1, Math.max(1, getPlannedNumberOfPartitions())).boxed()
                .collect(Collectors.toList()) : partitionIds)
            admin.waitForDriver().scaleUpDownUnsafe(this, partitionId, memory, cpu, timeout, listener);
    }

    @Override public Map<?, ?> getElasticProperties() { return elasticProperties; }
}
