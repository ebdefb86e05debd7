// Stand-in for the grid platform's machine: this machine, with its agent, containers,
// managers and operating system.
package org.ralrario.admin.internal.machine;

import java.util.Arrays;

import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.gsc.GridServiceContainers;
import org.ralrario.admin.gsm.GridServiceManagers;
import org.ralrario.admin.internal.admin.DefaultAdmin;
import org.ralrario.admin.internal.os.DefaultOperatingSystem;
import org.ralrario.admin.internal.vm.DefaultVirtualMachine;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.os.OperatingSystem;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.vm.VirtualMachine;

public class DefaultMachine implements Machine {
    private final DefaultAdmin admin;
    private final String hostName = DefaultOperatingSystem.localHostName();
    private final String hostAddress = DefaultOperatingSystem.localHostAddress();
    private final DefaultOperatingSystem operatingSystem = new DefaultOperatingSystem(hostName, hostAddress);

    public DefaultMachine(DefaultAdmin admin) {
        this.admin = admin;
    }

    @Override public String getHostName() { return hostName; }
    @Override public String getHostAddress() { return hostAddress; }
    @Override public GridServiceContainers getGridServiceContainers() { return admin.getGridServiceContainers(); }
    @Override public GridServiceAgent getGridServiceAgent() { return admin.getGridServiceAgent(); }
    @Override public GridServiceManagers getGridServiceManagers() { return admin.getGridServiceManagers(); }
    @Override public OperatingSystem getOperatingSystem() { return operatingSystem; }

    /** The JVM of a container with that process id, or of the admin's own process. */
    @Override
    public VirtualMachine getVirtualMachineByPID(long pid) {
        for (GridServiceContainer container : admin.getGridServiceContainers().getContainers())
            if (container.getVirtualMachine().getDetails().getPid() == pid)
                return container.getVirtualMachine();
        return pid == ProcessHandle.current().pid() ? DefaultVirtualMachine.current() : null;
    }

    @Override
    public ProcessingUnitInstance[] getProcessingUnitInstances() {
        return Arrays.stream(admin.getGridServiceContainers().getContainers())
                .flatMap(container -> Arrays.stream(container.getProcessingUnitInstances())).toArray(ProcessingUnitInstance[]::new);
    }

    @Override
    public ProcessingUnitInstance[] getProcessingUnitInstances(String processingUnitName) {
        return Arrays.stream(getProcessingUnitInstances()).filter(i -> i.getName().equals(processingUnitName)).toArray(ProcessingUnitInstance[]::new);
    }
}
