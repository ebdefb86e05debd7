// Stand-in for the grid platform's processing unit instance: one instance (or a partition's
// primary or backup) placed in a container, with its space instance when the unit holds a space.
package org.ralrario.admin.internal.pu;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.internal.gsc.DefaultGridServiceContainer;
import org.ralrario.admin.internal.space.DefaultSpaceInstance;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.pu.ProcessingUnitPartition;
import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.vm.VirtualMachine;

public class DefaultProcessingUnitInstance implements ProcessingUnitInstance {
    private final DefaultProcessingUnit processingUnit;
    private final int instanceId;
    private final int backupId;
    private final String uid = UUID.randomUUID().toString();
    private DefaultGridServiceContainer container;
    private DefaultSpaceInstance spaceInstance;

    public DefaultProcessingUnitInstance(DefaultProcessingUnit processingUnit, int instanceId, int backupId, DefaultGridServiceContainer container) {
        this.processingUnit = processingUnit;
        this.instanceId = instanceId;
        this.backupId = backupId;
        this.container = container;
    }

    void setSpaceInstance(DefaultSpaceInstance spaceInstance) {
        this.spaceInstance = spaceInstance;
    }

    void setContainer(DefaultGridServiceContainer container) {
        this.container = container;
    }

    private boolean partitioned() {
        return processingUnit.getPlannedNumberOfPartitions() > 0;
    }

    @Override
    public String getId() {
        return processingUnit.getName() + "~" + (partitioned() ? instanceId + "_" + (backupId + 1) : String.valueOf(instanceId));
    }

    @Override
    public String getName() {
        return processingUnit.getName();
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public int getInstanceId() {
        return instanceId;
    }

    @Override
    public int getBackupId() {
        return backupId;
    }

    @Override
    public Machine getMachine() {
        return container.getMachine();
    }

    @Override
    public VirtualMachine getVirtualMachine() {
        return container.getVirtualMachine();
    }

    @Override
    public ProcessingUnitPartition getPartition() {
        return processingUnit.getPartition(instanceId - 1);
    }

    @Override
    public SpaceInstance getSpaceInstance() {
        return spaceInstance;
    }

    @Override
    public ProcessingUnit getProcessingUnit() {
        return processingUnit;
    }

    @Override
    public GridServiceContainer getGridServiceContainer() {
        return container;
    }

    @Override
    public Map<String, Object> getServiceDetailsByServiceId() {
        return spaceInstance == null ? Collections.emptyMap() : Collections.singletonMap(spaceInstance.getId(), spaceInstance);
    }

    @Override
    public String getProcessingUnitInstanceName() {
        return partitioned() ? processingUnit.getName() + "." + instanceId + " [" + (backupId + 1) + "]"
                : processingUnit.getName() + " [" + instanceId + "]";
    }

    @Override
    public void decrement() {
        processingUnit.removeInstance(this, true);
    }

    @Override
    public void relocate() {
        processingUnit.relocate(this, null);
    }

    @Override
    public void relocate(GridServiceContainer gridServiceContainer) {
        processingUnit.relocate(this, (DefaultGridServiceContainer) gridServiceContainer);
    }
}
