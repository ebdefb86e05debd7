// Stand-in for the grid platform's container process: a JVM that stays up until it is killed.
// Through its management beans it sets the level of a logger, as the platform's containers do.
package org.ralrario.admin.internal.gsc;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.ralrario.admin.internal.vm.DefaultVirtualMachine;

public class ContainerProcess {
    public static final String LOGGING = "org.ralrario.admin:type=ContainerLogging";

    public interface LoggingMBean {
        void setLogLevel(String loggerName, String level);
    }

    public static void main(String[] args) throws Exception {
        ManagementFactory.getPlatformMBeanServer().registerMBean(
                new StandardMBean((LoggingMBean) DefaultVirtualMachine::setLocalLogLevel, LoggingMBean.class), new ObjectName(LOGGING));
        System.out.println("Container started, process " + ProcessHandle.current().pid());
        Thread.sleep(Long.MAX_VALUE);
    }
}
