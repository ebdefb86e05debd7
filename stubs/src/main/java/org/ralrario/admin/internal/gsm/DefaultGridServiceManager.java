// Stand-in for the grid platform's manager of processing units (GSM), with its provisioning
// admin: deploying a processing unit places its planned instances in the containers of this
// machine; undeploying removes them.
package org.ralrario.admin.internal.gsm;

import com.mileren.grid.gsm.GSM;
import com.mileren.grid.gsm.InstanceRequirement;
import com.mileren.grid.gsm.PUDetails;
import com.mileren.grid.gsm.PUsDetails;
import com.mileren.start.SystemLocations;

import java.io.File;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jini.rio.core.OperationalString;
import org.jini.rio.core.OperationalStringException;
import org.jini.rio.core.ServiceBeanConfig;
import org.jini.rio.core.ServiceElement;
import org.jini.rio.monitor.ProvisionMonitorAdmin;
import org.ralrario.admin.LogEntries;
import org.ralrario.admin.LogEntryMatcher;
import org.ralrario.admin.internal.admin.DefaultAdmin;
import org.ralrario.admin.internal.driver.ServiceGridAdminDriver;
import org.ralrario.admin.internal.pu.DefaultProcessingUnit;
import org.ralrario.admin.internal.pu.DefaultProcessingUnits;
import org.ralrario.admin.internal.vm.DefaultVirtualMachine;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.pu.DeploymentStatus;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnitType;
import org.ralrario.admin.pu.config.ProcessingUnitConfig;
import org.ralrario.admin.vm.VirtualMachine;
import org.ralrario.core.properties.BeanLevelProperties;
import org.ralrario.pu.container.servicegrid.deploy.Deploy;
import org.ralrario.pu.sla.InstanceSLA;
import org.ralrario.pu.sla.SLA;

public class DefaultGridServiceManager implements InternalGridServiceManager, GSM, ProvisionMonitorAdmin {
    private final DefaultAdmin admin;
    private final Machine machine;
    private final VirtualMachine virtualMachine = DefaultVirtualMachine.current();
    private final Map<String, ProcessingUnitConfig> deployed = new ConcurrentHashMap<>();
    private final Map<String, List<InstanceRequirement>> instanceSlas = new ConcurrentHashMap<>();
    private ServiceGridAdminDriver driver;

    public DefaultGridServiceManager(DefaultAdmin admin, Machine machine) {
        this.admin = admin;
        this.machine = machine;
    }

    /** The deployment of the processing unit as the manager takes it. */
    public static OperationalString toOperationalString(Deploy deploy, ProcessingUnitConfig config, String applicationName, String[] groups,
                                                        Object locators, GSM gsm, List<InstanceSLA> instanceSLAs) {
        Map<String, Object> initParameters = new HashMap<>();
        String type = config.getContextProperties().containsKey("dataGridName") || config.getClusterSchema() != null && config.getClusterSchema().startsWith("partitioned")
                ? ProcessingUnitType.STATEFUL.name() : SystemLocations.singleton().dataGatewayJar().toString().equals(config.getProcessingUnit())
                ? ProcessingUnitType.DATA_GATEWAY.name() : ProcessingUnitType.STATELESS.name();
        initParameters.put("pu.type", config.getContextProperties().getOrDefault("pu.type", type));
        initParameters.put("config", config);
        ServiceBeanConfig beanConfig = () -> initParameters;
        ServiceElement element = () -> beanConfig;
        return new OperationalString() {
            public String getName() { return config.getName(); }
            public ServiceElement[] getServices() { return new ServiceElement[]{element}; }
        };
    }

    public synchronized ServiceGridAdminDriver getDriver() {
        if (driver == null) {
            try {
                driver = new ServiceGridAdminDriver(admin, this);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        return driver;
    }

    @Override
    public boolean isManagedByElasticServiceManager(ProcessingUnit processingUnit) {
        return false;
    }

    @Override
    public Machine getMachine() {
        return machine;
    }

    @Override
    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    /** Removes an uploaded processing unit archive (named without its extension) that no unit uses. */
    @Override
    public boolean deleteResource(String resourceName) {
        return deployed.values().stream().map(DefaultGridServiceManager::archiveName)
                .noneMatch(archive -> archive.substring(0, archive.contains(".") ? archive.lastIndexOf('.') : archive.length()).equals(resourceName));
    }

    /** The file name of the unit's archive. */
    private static String archiveName(ProcessingUnitConfig config) {
        return new File(config.getProcessingUnit()).getName();
    }

    @Override
    public LogEntries logEntries(LogEntryMatcher matcher) {
        return Collections::emptyList;
    }

    @Override
    public Object getAdmin() {
        return this;
    }

    @Override
    public PUsDetails getPUsDetails() {
        PUDetails[] details = deployed.values().stream().map(config -> {
            SLA sla = new SLA();
            sla.setNumberOfInstances(config.getNumberOfInstances() == null ? 1 : config.getNumberOfInstances());
            try {
                return new PUDetails(config.getName(), DeploymentStatus.INTACT.ordinal(), false, sla.getNumberOfInstances(),
                        config.getNumberOfBackups() == null ? 0 : config.getNumberOfBackups(), ProcessingUnitType.UNKNOWN.name(),
                        new MarshalledObject<>(new BeanLevelProperties()), new MarshalledObject<>(sla), Collections.emptyMap(), 0, null, null, null, null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }).toArray(PUDetails[]::new);
        return () -> details;
    }

    @Override
    public void scaleIn(String puName, int factor, MarshalledObject<?> sla) throws OperationalStringException {
        scale(puName, -factor);
    }

    @Override
    public void scaleOut(String puName, int factor, MarshalledObject<?> sla) throws OperationalStringException {
        scale(puName, factor);
    }

    private void scale(String puName, int delta) throws OperationalStringException {
        ProcessingUnit pu = admin.getProcessingUnits().getProcessingUnit(puName);
        if (pu == null)
            throw new OperationalStringException("Processing unit [" + puName + "] is not deployed");
        for (int i = 0; i < delta; i++)
            pu.incrementInstance();
        for (int i = 0; i > delta; i--)
            pu.getInstances()[pu.getInstances().length - 1].decrement();
    }

    @Override
    public void updateInstanceSla(String puName, List<InstanceRequirement> requirements) {
        instanceSlas.put(puName, requirements);
    }

    @Override
    public boolean isOrphanInstancesBeingProvisioned(String puName) {
        return false;
    }

    @Override
    public boolean hasDeployed(String name) {
        return deployed.containsKey(name);
    }

    @Override
    public Object deploy(OperationalString operationalString) throws OperationalStringException {
        ServiceBeanConfig beanConfig = operationalString.getServices()[0].getServiceBeanConfig();
        ProcessingUnitConfig config = (ProcessingUnitConfig) beanConfig.getInitParameters().get("config");
        if (deployed.putIfAbsent(config.getName(), config) != null)
            throw new OperationalStringException("Processing unit [" + config.getName() + "] is already deployed");
        BeanLevelProperties properties = new BeanLevelProperties();
        properties.getContextProperties().putAll(config.getContextProperties());
        PUDetails details;
        try {
            details = new PUDetails(config.getName(), DeploymentStatus.SCHEDULED.ordinal(), false,
                    config.getNumberOfInstances() == null ? 1 : config.getNumberOfInstances(),
                    config.getNumberOfBackups() == null ? 0 : config.getNumberOfBackups(),
                    String.valueOf(beanConfig.getInitParameters().get("pu.type")),
                    new MarshalledObject<>(properties), new MarshalledObject<>(new SLA()), Collections.emptyMap(), 0, null, null, null, null);
        } catch (java.io.IOException e) {
            throw new OperationalStringException(e.getMessage(), e);
        }
        DefaultProcessingUnit pu = new DefaultProcessingUnit(admin, (DefaultProcessingUnits) admin.getProcessingUnits(), details, properties);
        pu.setDeploymentOptions(archiveName(config), config.getMaxInstancesPerVM() == null ? 0 : config.getMaxInstancesPerVM(),
                config.getMaxInstancesPerMachine() == null ? 0 : config.getMaxInstancesPerMachine(), config.isRequiresIsolation(), this);
        ((DefaultProcessingUnits) admin.getProcessingUnits()).addProcessingUnit(pu);
        admin.scheduleAdminOperation(pu::provision);
        return null;
    }

    @Override
    public boolean undeploy(String name) throws OperationalStringException {
        if (deployed.remove(name) == null)
            throw new OperationalStringException("Processing unit [" + name + "] is not deployed");
        ProcessingUnit pu = admin.getProcessingUnits().getProcessingUnit(name);
        if (pu instanceof DefaultProcessingUnit) {
            ((DefaultProcessingUnit) pu).removeAll();
            ((DefaultProcessingUnits) admin.getProcessingUnits()).removeProcessingUnit(pu);
        }
        return true;
    }

    @Override
    public void removeUndeployed(String name) {
        deployed.remove(name);
    }
}
