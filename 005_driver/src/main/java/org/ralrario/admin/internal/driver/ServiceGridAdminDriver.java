/*
 * Adapts the admin driver operations to a service-grid manager reached through a GSM proxy and its
 * ProvisionMonitorAdmin. Deploy turns a processing unit config into an OperationalString and hands
 * it to that admin. Undeploy removes the unit there and then asks every other known manager's
 * driver to drop it from its undeployed list. Scaling rewrites the instance count in the unit's
 * SLA before calling the manager. For stateful units with an attribute store, deploy first
 * registers an SlaListener that records each tiered-storage space instance's host address and,
 * once all planned instances report, may push them back to the manager as instance requirements.
 * Vertical scaling and resource queries are rejected.
 */
package org.ralrario.admin.internal.driver;

import com.mileren.api.InternalApi;
import com.mileren.attribute_store.SharedLock;
import com.mileren.grid.gsm.FailedInstance;
import com.mileren.grid.gsm.GSM;
import com.mileren.grid.gsm.InstanceRequirement;
import com.mileren.grid.gsm.InstanceResult;
import com.mileren.grid.gsm.PUDetails;
import com.mileren.internal.cluster.UndeployedPuMetaData;
import com.mileren.internal.io.BootIOUtils;
import com.mileren.internal.utils.concurrent.ListCountDownLatch;
import com.mileren.internal.zookeeper.ZNodePathFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jini.rio.core.OperationalString;
import org.jini.rio.core.OperationalStringException;
import org.jini.rio.monitor.ProvisionMonitorAdmin;
import org.ralrario.admin.AdminException;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.gsm.GridServiceManager;
import org.ralrario.admin.internal.admin.InternalAdmin;
import org.ralrario.admin.internal.driver.tiered_storage.TieredStorageAdminUtils;
import org.ralrario.admin.internal.grafana.GrafanaDashboardsLifecycleHandler;
import org.ralrario.admin.internal.gsa.DefaultGridServiceAgent;
import org.ralrario.admin.internal.gsm.DefaultGridServiceManager;
import org.ralrario.admin.internal.gsm.InternalGridServiceManager;
import org.ralrario.admin.internal.pu.InternalProcessingUnit;
import org.ralrario.admin.internal.pu.InternalProcessingUnits;
import org.ralrario.admin.internal.pu.quiesce.GsmQuiesceManager;
import org.ralrario.admin.internal.pu.quiesce.QuiesceManager;
import org.ralrario.admin.internal.pu.quiesce.ZookeeperQuiesceManager;
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener;
import org.ralrario.admin.internal.space.events.InternalSpaceDeleteInstancePersistentDataEventListener;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnitType;
import org.ralrario.admin.pu.config.ProcessingUnitConfig;
import com.mileren.gsctl.server.service.ResourcesResponse;
import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.space.events.SpaceInstanceAddedEventListener;
import org.ralrario.pu.container.servicegrid.deploy.Deploy;
import org.ralrario.pu.sla.InstanceSLA;
import org.ralrario.pu.sla.SLA;

@InternalApi
public class ServiceGridAdminDriver extends InternalAdminDriver {
    /**
     * Remote manager proxy used for PU details, scaling, SLA updates and orphan checks; its admin
     * view is cast once in the constructor.
     */
    private final GSM gsm;
    private final ProvisionMonitorAdmin gsmAdmin;
    private final QuiesceManager quiesceManager;

    public ServiceGridAdminDriver(InternalAdmin admin, GSM gsm) throws RemoteException {
        super(admin);
        this.gsm = gsm;
        this.gsmAdmin = (ProvisionMonitorAdmin)gsm.getAdmin();
        // The inherited attributeStore decides the quiesce strategy: when present, quiesce state
        // goes through the store, otherwise through the GSM itself.
        this.quiesceManager = attributeStore != null ? new ZookeeperQuiesceManager(attributeStore) : new GsmQuiesceManager(gsm);
        GrafanaDashboardsLifecycleHandler.getInstance().createGeneralDashboard();
        GrafanaDashboardsLifecycleHandler.getInstance().createServiceGridDashboard();
    }

    @Override
    public QuiesceManager getQuiesceManager() {
        return quiesceManager;
    }

    public ProvisionMonitorAdmin getGSMAdmin() {
        return gsmAdmin;
    }

    @Override
    protected boolean implicitContainers() {
        return false;
    }

    @Override
    public List<File> generateDump() {
        return null;
    }

    @Override
    public boolean isDeployed(String puName) {
        try {
            // Any failure of the remote check, not only remote errors, is rethrown as an
            // AdminException naming the unit.
            return gsmAdmin.hasDeployed(puName);
        } catch(Exception e) {
            throw new AdminException("Failed to check if processing unit [" + puName + "] is deployed", e);
        }
    }

    @Override
    protected void deploy(ProcessingUnitConfig puConfig, String applicationName) {
        String puName = puConfig.getName();
        SlaListener listener = null;
        try {
            // if the pu is persistent, its instances may already have an sla stored - otherwise it may need to be injected.
            boolean persistentUndeployedPu = isPersistent(puName);
            // Missing counts default to one instance and no backups, so the planned total is
            // instances times (backups + 1), e.g. 2 instances with 1 backup plan 4 instances.
            int numberOfInstances = puConfig.getNumberOfInstances() == null ? 1 : puConfig.getNumberOfInstances();
            int numberOfBackups = puConfig.getNumberOfBackups() == null ? 0 : puConfig.getNumberOfBackups();
            int plannedNumberOfInstances  = numberOfInstances * (numberOfBackups + 1);
            List<InstanceSLA> instanceSLA = null;
            boolean needInjection = true;
            if (persistentUndeployedPu){
                // A stored list whose size differs from the planned total, e.g. 2 stored against 4
                // planned, leaves injection enabled; either way the stored list is passed on to
                // the OperationalString.
                instanceSLA = TieredStorageAdminUtils.getInstancesSla(attributeStore, puName);
                if (instanceSLA.size() == plannedNumberOfInstances) {
                    needInjection = false;
                }
            }

            OperationalString operationalString = DefaultGridServiceManager.toOperationalString(new Deploy(), puConfig, applicationName, admin.getGroups(), admin.getLocators(), gsm, instanceSLA);
            // The unit type comes from the "pu.type" init parameter of the first service; a
            // missing or unknown value makes valueOf throw, which the generic catch below turns
            // into an AdminException.
            ProcessingUnitType puType = ProcessingUnitType.valueOf(String.valueOf(operationalString.getServices()[0].getServiceBeanConfig().getInitParameters().get("pu.type")));
            //support auto-generated sla in zk
            if (attributeStore != null && needInjection && puType.equals(ProcessingUnitType.STATEFUL)) {
                // The latch expects one result per planned instance, and the listener is
                // registered before deploy is called so instance-added events caused by this
                // deployment reach it.
                listener = new SlaListener(new ListCountDownLatch<>(plannedNumberOfInstances), puConfig);
                admin.getSpaces().getSpaceInstanceAdded().add(listener);
            }
            gsmAdmin.deploy(operationalString);
        }
        catch (com.mileren.security.SecurityException se) {
            throw new AdminException("No privileges to deploy a processing unit", se);
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to deploy [" + puName + "]", e);
            }
            // On a failed deploy the listener is unregistered so it does not stay attached waiting
            // for instances that will not come.
            if (listener != null) {
                admin.getSpaces().getSpaceInstanceAdded().remove(listener);
            }
            throw new AdminException("Failed to deploy [" + puName + "]", e);
        }
        finally {
            // Runs on success and on every failure path, so info logging of Deploy is always
            // switched back on afterwards.
            Deploy.setDisableInfoLogging(false);
        }
        
    }

    @Override
    protected void afterDeploy(ProcessingUnit pu, long deadline) throws IOException {
        super.afterDeploy(pu,deadline);
        // Only units with elastic properties wait; the check polls every 1000 ms until the
        // managing GSM reports the unit as managed by an elastic service manager, within the time
        // left before the deadline.
        if (!isEmpty(((InternalProcessingUnit) pu).getElasticProperties())){
            try {
                BootIOUtils.waitFor(() -> {
                    InternalGridServiceManager gridServiceManager = (InternalGridServiceManager) pu.getManagingGridServiceManager();
                    return gridServiceManager != null && gridServiceManager.isManagedByElasticServiceManager(pu);
                }, deadline - System.currentTimeMillis(),1000L);
            } catch (InterruptedException e) {
                logger.warn("Interrupted while waiting for pu '"+pu.getName()+"' to be managed by an elastic service manager");
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void deleteSpaceInstancesPersistentData(UndeployedPuMetaData puMetaData, String spaceName, InternalSpaceDeleteInstancePersistentDataEventListener listener) {
        // One thread per planned instance, e.g. 3 instances with 1 backup give 6 threads; a total
        // of zero makes newFixedThreadPool throw IllegalArgumentException.
        int numOfInstances = puMetaData.getNumOfInstances() * (puMetaData.getNumOfBackups() + 1);
        ExecutorService executorService = Executors.newFixedThreadPool(numOfInstances);
        Map<String, String> spaceInstancesHosts = puMetaData.getSpaceInstancesHosts(); //map:instanceId -> host ip address
        Map<String, GridServiceAgent> hostAddressMap = admin.getGridServiceAgents().getHostAddress(); //map: host ip address -> gsa
        Map<String,Future<?>> results = new HashMap<>();
        for (Map.Entry<String, String> entry : spaceInstancesHosts.entrySet()){
            // Instances are matched to agents through their recorded host address; an instance
            // whose host has no agent is reported as failed at once and gets no task.
            GridServiceAgent agent = hostAddressMap.get(entry.getValue()); //entry.getValue()=host ip address
           if (agent == null ){
                listener.spaceInstanceDeleteStatusChanged(entry.getKey(),"Failed to find agent at host: " + entry.getValue());
               continue;
            }
           results.put(entry.getKey(),executorService.submit(() -> {
               ((DefaultGridServiceAgent)agent).deleteTieredStorageSpaceData(spaceName);
           }));

        }
        // Futures are awaited one after another with a one minute limit each, so the total wait
        // can grow to one minute per instance; every awaited instance gets exactly one Success or
        // failure status.
        for (Map.Entry<String, Future<?>> entry : results.entrySet()){
            String instanceId = entry.getKey();
            try {
                entry.getValue().get(1, TimeUnit.MINUTES);
                listener.spaceInstanceDeleteStatusChanged(instanceId,"Success");
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                listener.spaceInstanceDeleteStatusChanged(instanceId,"Failed with error: " + e.getMessage());
                logger.warn("Failed to delete data of space instance [" + entry.getKey() + "]", e);
            }
        }
        // Interrupts any task still running, such as one that exceeded its minute.
        executorService.shutdownNow();
    }

    private static boolean isEmpty(Map<?,?> collection) {
        return collection == null || collection.isEmpty();
    }

    @Override
    public void scaleIn(ProcessingUnit pu, int factor) {
        try {
            // The SLA of the matching unit is unmarshalled, lowered by the factor and sent back
            // together with the factor, e.g. 4 instances with factor 1 send an SLA of 3; when no
            // unit matches, the method returns without doing anything.
            for (PUDetails detail : gsm.getPUsDetails().getDetails()) {
                if (detail.getName().equals(pu.getName())) {
                    SLA sla = (SLA)detail.getSla().get();
                    sla.setNumberOfInstances(sla.getNumberOfInstances() - factor);
                    gsm.scaleIn(pu.getName(), factor,new MarshalledObject<>(sla));
                    return;
                }
            }
        }catch (OperationalStringException  | RemoteException  e) {
            throw new AdminException("scale failed",e);
        } catch (IOException | ClassNotFoundException e) {
            throw new AdminException("scale failed", e);
        }
    }

    @Override
    public void scaleOut(ProcessingUnit pu, int factor, String memory, String cpu) {
        // Memory and CPU settings are rejected before any remote call is made.
        if (memory != null || cpu != null) {
            throw new AdminException("memory/cpu parameters were set but not supported in service grid");
        }
        try {
            for (PUDetails detail : gsm.getPUsDetails().getDetails()) {
                if (detail.getName().equals(pu.getName())) {
                    SLA sla = (SLA)detail.getSla().get();
                    // Same lookup as scaleIn, but the SLA count grows by the factor, e.g. 2
                    // instances with factor 3 send an SLA of 5.
                    sla.setNumberOfInstances(sla.getNumberOfInstances() + factor);
                    gsm.scaleOut(pu.getName(), factor, new MarshalledObject<>(sla));
                    return;
                }
            }
        } catch (OperationalStringException | IOException | ClassNotFoundException e) {
            throw new AdminException("scale failed", e);
        }
    }

    @Override
    public void scaleUpDownUnsafe(ProcessingUnit pu, Integer partitionId, String memory, String cpu, Long timeout, PuScaleVStatusChangedEventListener listener) {
        throw unsupported();
    }

    @Override
    public void validateScaleUpDownInput(String memory, String cpu) {
        throw unsupported();
    }

    @Override
    public boolean checkIfPartitionHasAlreadyProvidedResource(ProcessingUnit pu, Integer partitionId, String memory, String cpu) {
        throw unsupported();
    }


    /**
     * The update runs under a per-unit shared lock acquired with a one second wait and released by
     * try-with-resources; any exception from acquiring the lock or from the update becomes an
     * AdminException listing the requirements.
     */
    private void updateInstanceSla(String puName, List<InstanceRequirement> instanceRequirements) throws AdminException {
        try {
            try (SharedLock lock = admin.getSharedLockProvider().acquire(ZNodePathFactory.lockPuSlaName(puName), 1, TimeUnit.SECONDS)){
                gsm.updateInstanceSla(puName, instanceRequirements);
            }
        } catch (Exception e) {
            throw new AdminException("Failed to update instances sla " + instanceRequirements, e);
        }
    }
    /**
     * Receives every space instance added anywhere in the admin, so each event is first filtered
     * by tiered storage and by owning unit; results are gathered in the latch until the final
     * batch arrives.
     */
    public class SlaListener implements SpaceInstanceAddedEventListener{
        private ListCountDownLatch<InstanceResult> slaLatch;
        ProcessingUnitConfig puConfig;
        SlaListener(ListCountDownLatch<InstanceResult> slaLatch, ProcessingUnitConfig puConfig){
            this.slaLatch=slaLatch;
            this.puConfig=puConfig;
        }
        public String getPuName(){ return puConfig.getName();}

        @Override
        public void spaceInstanceAdded(SpaceInstance spaceInstance) {
            // Only tiered-storage spaces have their host recorded and count down the latch.
            if (spaceInstance.getSpace().getGigaSpace().getSpace().getDirectProxy().getSpaceClusterInfo().isTieredStorage()){
                String spaceName = spaceInstance.getSpace().getName();
                // Resolves the unit owning the space; events from other units' spaces are ignored
                // so they do not count down this unit's latch.
                ProcessingUnit pu = ((InternalProcessingUnits) admin.getProcessingUnits()).getProcessingUnitBySpace(spaceName);
                if (pu == null){
                    logger.error("Failed to find Processing unit of space " + spaceName);
                    return;
                }
                if (!pu.getName().equals(puConfig.getName())){
                    return;
                }
                // The key joins instance and backup ids, e.g. instance 2 backup 1 gives "2_1", and
                // names this instance's sla node.
                String instanceId = spaceInstance.getInstanceId() + "_" + spaceInstance.getBackupId();
                String path = ZNodePathFactory.processingUnit(pu.getName(), "sla", instanceId);
                List<InstanceResult> instanceResults = null;
                try {
                    String ip = spaceInstance.getMachine().getHostAddress();
                    logger.info("setting ip " + ip + " for instance " + instanceId);
                    attributeStore.set(path, ip);
                    // Each recorded address counts down with an InstanceRequirement; only when
                    // countDown hands back a list does the finally block process it and unregister
                    // the listener.
                    instanceResults = slaLatch.countDown(new InstanceRequirement(spaceInstance.getInstanceId(),spaceInstance.getBackupId(),ip));
                } catch (IOException e) {
                    // A failed write still counts down, as a FailedInstance, so the latch can
                    // finish even when some instances could not be recorded.
                    instanceResults = slaLatch.countDown(new FailedInstance(spaceInstance.getInstanceId(),spaceInstance.getBackupId(),e));
                    logger.error("Caught IOException while trying to set instance "+spaceInstance.getInstanceId() + "_" + spaceInstance.getBackupId() + " sla in zk", e);
                } finally {
                    if (instanceResults != null) {
                        handleLastEvent(spaceName, instanceResults);
                        admin.getSpaces().getSpaceInstanceAdded().remove(this);
                    }
                }
            } else {
                // A non-tiered-storage space of this processing unit never counts down, so the
                // listener is unregistered.
                ProcessingUnit pu = ((InternalProcessingUnits) admin.getProcessingUnits()).getProcessingUnitBySpace(spaceInstance.getSpace().getName());
                if (pu != null && pu.getName().equals(puConfig.getName())) {
                    admin.getSpaces().getSpaceInstanceAdded().remove(this);
                }
            }
        }
        private void handleLastEvent(String spaceName, List<InstanceResult> requirementList) {
            if (Boolean.parseBoolean((String)puConfig.getContextProperties().get("pu.autogenerated-instance-sla"))) {
                if (requirementList.stream().noneMatch(InstanceResult::isFailed)) {
                    // The casts hold because no result in the list is a failure at this point.
                    updateInstanceSla(puConfig.getName(), requirementList.stream().map(instanceResult -> (InstanceRequirement)instanceResult).collect(Collectors.toList()));
                    logger.info("All of " + spaceName + " space instances successfully deployed, registered and updated in sla");
                } else {
                    // Builds one report line per instance, giving the failure message for failed
                    // ones and the host address for the rest.
                    StringBuilder builder = new StringBuilder("Not all space instances succeeded to deploy and register");
                    for (InstanceResult instanceResult : requirementList) {
                        builder.append("\n").append("instance ").append(instanceResult.getInstanceId()).append("_").append(instanceResult.getBackupId());
                        if (instanceResult.isFailed()) {
                            builder.append(" failed, cause: ").append(((FailedInstance)instanceResult).getException().getMessage());
                        } else {
                            builder.append(" successfully deployed on machine ").append(((InstanceRequirement)instanceResult).getIp());
                        }
                    }
                    logger.error(builder.toString());
                }
            }
        }
    }

    @Override
    protected void undeploy(String puName) {
        try { 			
            gsmAdmin.undeploy(puName);
        }
        catch (com.mileren.security.SecurityException se) {
            throw new AdminException("No privileges to undeploy a processing unit", se);
        }
        catch (Exception e) {
            throw new AdminException("Failed to undeploy processing unit [" + puName + "]", e);
        }
        
        // The other managers also remove the pu from their list of un-deployed PUs
        int removed = 1;
        for (GridServiceManager manager : admin.getGridServiceManagers()) {
        	// Other drivers are reached directly and only asked to forget the undeployed unit;
        	// their failures are ignored and simply leave the count lower.
        	ServiceGridAdminDriver driver = ((InternalGridServiceManager)manager).getDriver();
        	if (driver != this) {
        		try{        			
        			driver.gsmAdmin.removeUndeployed(puName);
        			removed++;
        		}catch (Exception e) {
        			//does not really matter;    			
        		}
        	}
        }
        // Compares the count with the manager cluster size, e.g. 3 managers where one other failed
        // leaves removed at 2, which triggers the warning.
        if (admin.getManagerClusterInfo().getManagers().size() > removed) {
            logger.warn( "Some managers may not be available, and the undeployment process of [" + puName + "] may not succeed.");
        }
    }

    @Override
    public ResourcesResponse getResources(String serviceName, String partitionId) {
        throw new UnsupportedOperationException("This operation is not supported for Service Grid");
    } 
    
    
    
    @Override
    protected boolean isOrphanInstancesBeingProvisioned(String puName){
        try {
            // Only remote errors are wrapped here; the answer itself comes straight from the GSM.
            return gsm.isOrphanInstancesBeingProvisioned(puName);
        } catch (RemoteException e) {
            throw new AdminException("Failed to check with gsm if orphan instances are being provisioned or not", e);
        }
    }

    /**
     * Returns rather than throws, so each unsupported method can write throw unsupported() with
     * the same message.
     */
    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("This operation is currently not supported for Service Grid");
    }

}
