// Stand-in for the grid platform's ProcessingUnit.
package org.ralrario.admin.pu;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import org.ralrario.admin.EventManager;
import org.ralrario.admin.ExactZonesConfig;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.gsm.GridServiceManager;
import org.ralrario.admin.internal.driver.UndeployOptions;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceAddedEventListener;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceLifecycleEventListener;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceProvisionStatusChangedEventListener;
import org.ralrario.admin.pu.events.ProcessingUnitInstanceRemovedEventListener;
import org.ralrario.admin.quiesce.QuiesceDetails;
import org.ralrario.admin.quiesce.QuiesceRequest;
import org.ralrario.admin.quiesce.QuiesceResult;
import org.ralrario.admin.space.Space;
import org.ralrario.core.properties.BeanLevelProperties;

public interface ProcessingUnit {
    String getName();
    ProcessingUnitType getType();
    String getArchiveName();
    DeploymentStatus getStatus();
    boolean canIncrementInstance();
    boolean canDecrementInstance();
    QuiesceDetails getQuiesceDetails();
    ProcessingUnitInstance[] getInstances();
    Space[] getSpaces();
    Space getSpace();
    boolean isRequiresIsolation();
    ExactZonesConfig getRequiredContainerZones();
    Collection<String> getPrimaryZones();
    int getMaxInstancesPerVM();
    int getMaxInstancesPerMachine();
    int getPlannedNumberOfInstances();
    int getPlannedNumberOfPartitions();
    int getNumberOfBackups();
    ProcessingUnitPartition[] getPartitions();
    ProcessingUnitPartition getPartition(int partitionId);
    BeanLevelProperties getBeanLevelProperties();
    GridServiceManager getManagingGridServiceManager();
    GridServiceManager[] getBackupGridServiceManagers();
    GridServiceContainer[] getGridServiceContainers();
    void setLogLevel(String loggerName, String level);
    void incrementInstance();
    QuiesceResult quiesce(QuiesceRequest request);
    void unquiesce(QuiesceRequest request);
    CompletableFuture<?> undeployAsync(UndeployOptions options);
    ProcessingUnits getProcessingUnits();
    EventManager<ProcessingUnitInstanceAddedEventListener> getProcessingUnitInstanceAdded();
    EventManager<ProcessingUnitInstanceRemovedEventListener> getProcessingUnitInstanceRemoved();
    EventManager<ProcessingUnitInstanceProvisionStatusChangedEventListener> getProcessingUnitInstanceProvisionStatusChanged();
    void addLifecycleListener(ProcessingUnitInstanceLifecycleEventListener listener);
    void removeLifecycleListener(ProcessingUnitInstanceLifecycleEventListener listener);
}
