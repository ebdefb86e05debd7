/*
 * Base of the cluster-manager drivers. Subclasses supply deploy, undeploy, scaling and state
 * checks. This class runs the shared deploy sequence: beforeDeploy, deploy, polling the admin
 * until the real processing unit appears, then afterDeploy. It also keeps the record of undeployed
 * processing units: one map keyed by PU name, stored as a single object in the attribute store.
 * Every change reads the whole map, edits it and writes it back. With no attribute store, reads
 * give an empty map and writes are skipped.
 */
package org.ralrario.admin.internal.driver;

import com.mileren.attribute_store.AttributeStore;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.internal.cluster.UndeployedPuMetaData;
import com.mileren.internal.zookeeper.ZNodePathFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.ralrario.admin.AdminException;
import org.ralrario.admin.internal.admin.InternalAdmin;
import org.ralrario.admin.internal.pu.InternalProcessingUnit;
import org.ralrario.admin.internal.pu.quiesce.QuiesceManager;
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener;
import org.ralrario.admin.internal.space.events.InternalSpaceDeleteInstancePersistentDataEventListener;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.config.ProcessingUnitConfig;
import org.ralrario.admin.pu.topology.ProcessingUnitConfigHolder;
import org.ralrario.admin.space.Space;
import org.ralrario.admin.space.SpaceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mileren.gsctl.server.service.ResourcesResponse;

/**
 * What the admin asks of the cluster manager it runs on (service grid, elastic grid or
 * Kubernetes): deploying and undeploying processing units, scaling them, and the data that
 * undeployed ones leave behind.
 */
public abstract class InternalAdminDriver {
    /**
     * Attribute-store key of the whole undeployed-PU map.
     */
    private static final String UNDEPLOYED_PUS = "/undeployed-pus";

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final InternalAdmin admin;
    protected final AttributeStore attributeStore;

    protected InternalAdminDriver(InternalAdmin admin) {
        this.admin = admin;
        // The store may be null; every use below checks for that.
        this.attributeStore = admin.getAttributeStore();
    }

    public abstract QuiesceManager getQuiesceManager();

    public abstract boolean isDeployed(String puName);

    public abstract void deleteSpaceInstancesPersistentData(UndeployedPuMetaData puMetaData, String spaceName, InternalSpaceDeleteInstancePersistentDataEventListener listener);

    public abstract void scaleIn(ProcessingUnit pu, int factor);

    public abstract void scaleOut(ProcessingUnit pu, int factor, String memory, String cpu);

    public abstract ResourcesResponse getResources(String serviceName, String partitionId);

    public abstract void scaleUpDownUnsafe(ProcessingUnit pu, Integer partitionId, String memory, String cpu, Long timeout, PuScaleVStatusChangedEventListener listener);

    public abstract void validateScaleUpDownInput(String memory, String cpu);

    public abstract boolean checkIfPartitionHasAlreadyProvidedResource(ProcessingUnit pu, Integer partitionId, String memory, String cpu);

    public abstract List<File> generateDump();

    protected abstract void deploy(ProcessingUnitConfig puConfig, String applicationName);

    protected abstract void undeploy(String puName);

    protected abstract boolean isOrphanInstancesBeingProvisioned(String puName);

    protected abstract boolean implicitContainers();

    protected void beforeDeploy(ProcessingUnitConfig puConfig) throws IOException {
        // Records a node for the PU name; hasZkNode later tests for it.
        if (attributeStore != null)
            attributeStore.set(ZNodePathFactory.processingUnit(puConfig.getName()), puConfig.getName());
    }

    protected void afterDeploy(ProcessingUnit pu, long deadline) throws IOException {
    }

    /** Refuses a processing unit that is already deployed. */
    public void preDeploy(ProcessingUnitConfigHolder holder) {
        if (isDeployed(holder.getName()))
            throw new AdminException("Processing unit [" + holder.getName() + "] is already deployed");
    }

    /** Deploys the processing unit and waits, up to a minute, for the admin to see it (not a placeholder of it). */
    public ProcessingUnit deploy(ProcessingUnitConfigHolder holder) {
        ProcessingUnitConfig config = holder.toProcessingUnitConfig();
        // One deadline serves both the wait loop and afterDeploy, so afterDeploy gets whatever is
        // left of the minute.
        long deadline = System.currentTimeMillis() + 60_000;
        try {
            beforeDeploy(config);
            deploy(config, config.getName());
            ProcessingUnit pu;
            // Keeps polling while the admin has no PU of that name or only a stub, every 100 ms. A
            // PU seen after 2.3 s takes about 23 polls. The cast assumes every PU the admin
            // returns is an InternalProcessingUnit.
            while ((pu = admin.getProcessingUnits().getProcessingUnit(config.getName())) == null || ((InternalProcessingUnit) pu).isStub()) {
                if (System.currentTimeMillis() > deadline)
                    throw new AdminException("Processing unit [" + config.getName() + "] was not deployed in time");
                Thread.sleep(100);
            }
            afterDeploy(pu, deadline);
            return pu;
        } catch (IOException e) {
            throw new AdminException("Failed to deploy [" + config.getName() + "]", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new AdminException("Interrupted while deploying [" + config.getName() + "]", e);
        }
    }

    /** Forgets the undeployed data of a processing unit deployed again. */
    public void postDeploy(ProcessingUnit pu) {
        Map<String, UndeployedPuMetaData> undeployed = undeployed();
        // The store is rewritten only when the PU actually had an undeployed record.
        if (undeployed.remove(pu.getName()) != null)
            storeUndeployed(undeployed);
    }

    /** Undeploys the processing unit, recording what it leaves behind. */
    public CompletableFuture<?> undeployAsync(ProcessingUnit pu, UndeployOptions options) {
        Space space = pu.getSpace();
        // With no space or no store nothing is recorded, but the undeploy below still runs.
        if (space != null && attributeStore != null) {
            UndeployedPuMetaData metaData = new UndeployedPuMetaData(pu.getName(), new Date().toString(),
                    space.getGigaSpace().getSpace().getDirectProxy().getSpaceClusterInfo().isTieredStorage(), true,
                    ((InternalProcessingUnit) pu).getClusterSchema(), pu.getPlannedNumberOfPartitions(), pu.getNumberOfBackups());
            for (SpaceInstance instance : space.getInstances()) {
                // Records the host of every instance; setUndeployedInstanceIp with validateHost
                // accepts only these instance ids.
                metaData.getSpaceInstancesHosts().put(instance.getId(), instance.getMachine().getHostAddress());
                // Only primaries are recorded here, keyed by getInstanceId(). setUndeployedLeader
                // writes to the same map keyed by partition id.
                if (instance.getMode() == SpaceMode.PRIMARY)
                    metaData.getLastPrimaryPerPartition().put(instance.getInstanceId(), instance.getId());
            }
            Map<String, UndeployedPuMetaData> undeployed = undeployed();
            undeployed.put(pu.getName(), metaData);
            // The record is stored synchronously, before the undeploy starts.
            storeUndeployed(undeployed);
        }
        // runAsync without an executor runs on the common ForkJoinPool. The future completes when
        // the subclass undeploy returns, or completes exceptionally if it throws.
        return CompletableFuture.runAsync(() -> undeploy(pu.getName()));
    }

    public Collection<UndeployedPuMetaData> getUnDeployedPus() {
        // Returns a copy, so callers cannot change the map that was read.
        return new ArrayList<>(undeployed().values());
    }

    public void setUndeployedLeader(String puName, Integer partitionId, String instanceId) {
        Map<String, UndeployedPuMetaData> undeployed = undeployed();
        UndeployedPuMetaData metaData = undeployed.get(puName);
        if (metaData == null)
            throw new AdminException("Processing unit [" + puName + "] is not undeployed");
        // Replaces any primary already recorded for that partition.
        metaData.getLastPrimaryPerPartition().put(partitionId, instanceId);
        storeUndeployed(undeployed);
    }

    public void setUndeployedInstanceIp(String puName, String instanceId, String ip, boolean validateHost) {
        Map<String, UndeployedPuMetaData> undeployed = undeployed();
        UndeployedPuMetaData metaData = undeployed.get(puName);
        if (metaData == null)
            throw new AdminException("Processing unit [" + puName + "] is not undeployed");
        // Without validateHost, an unknown instance id is simply added.
        if (validateHost && !metaData.getSpaceInstancesHosts().containsKey(instanceId))
            throw new AdminException("Instance [" + instanceId + "] is not an instance of [" + puName + "]");
        metaData.getSpaceInstancesHosts().put(instanceId, ip);
        storeUndeployed(undeployed);
    }

    public void deleteTieredStorageData(String puName, InternalSpaceDeleteInstancePersistentDataEventListener listener) {
        Map<String, UndeployedPuMetaData> undeployed = undeployed();
        UndeployedPuMetaData metaData = undeployed.get(puName);
        if (metaData == null)
            throw new AdminException("Processing unit [" + puName + "] is not undeployed");
        // Persistent data is deleted before the record is dropped, so if deletion throws the
        // record stays. The PU name is passed as the space name.
        deleteSpaceInstancesPersistentData(metaData, puName, listener);
        undeployed.remove(puName);
        storeUndeployed(undeployed);
    }

    protected boolean hasZkNode(String puName) {
        try {
            // Both a missing store and an IOException read as no node.
            return attributeStore != null && attributeStore.get(ZNodePathFactory.processingUnit(puName)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    protected boolean isPersistent(String puName) {
        UndeployedPuMetaData metaData = undeployed().get(puName);
        return metaData != null && metaData.isPersistent();
    }

    private void storeUndeployed(Map<String, UndeployedPuMetaData> undeployed) {
        if (attributeStore != null)
            attributeStore.setObject(UNDEPLOYED_PUS, (Serializable) undeployed);
    }

    @SuppressWarnings("unchecked")
    private Map<String, UndeployedPuMetaData> undeployed() {
        Object stored = attributeStore == null ? null : attributeStore.getObject(UNDEPLOYED_PUS);
        // An empty store gives a new empty map, so callers can always put into it and store it
        // back.
        return stored == null ? new HashMap<>() : (Map<String, UndeployedPuMetaData>) stored;
    }
}
