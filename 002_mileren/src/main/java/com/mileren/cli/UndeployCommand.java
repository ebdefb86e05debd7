/*
 * Removes a named service from the cluster. After checking that the gsctl directory and hosts file
 * exist, execute reads the hosts and uses the first master's public IP as the Nomad server. If the
 * service exists, its PU spaces are read from the manager, its jobs are stopped, and its Grafana
 * dashboards are deleted for it and those spaces. Otherwise it prints a message and exits.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GrafanaUtils;
import com.mileren.cli.utils.gsctl.NomadUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.mileren.cli.CliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "undeploy",
        header = "Undeploy a MileRen service")
public class UndeployCommand extends CliCommand {

    @CommandLine.Parameters(index = "0", description = "Service name to remove from cluster")
    private String serviceName;

    private Path workDir;

    private void validate() {
        Path gsctlDir = GSCtlUtils.getGsctlDir();
        if (!gsctlDir.toFile().exists()) {
            throw new IllegalArgumentException("Unable to find " + gsctlDir.toString());
        }

        Path hostsFile = GSCtlUtils.getHostsFile();
        if (!hostsFile.toFile().exists()) {
            throw new IllegalArgumentException("Unable to find " + hostsFile);
        }
    }

    @Override
    public void execute() throws Exception {
        workDir = Paths.get("");
        validate();

        ObjectMapper mapper  = GSCTLObjectMapper.getMapper();
        Hosts hosts = mapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);

        String nomadServerIP = hosts.getMasters().get(0).getPublicIp();
        if (NomadUtils.isServiceExist(nomadServerIP, serviceName)) {
            // The spaces are looked up before the jobs are stopped, and this list is what the
            // dashboard deletion receives.
            List<String> spaces = GSCtlUtils.getPuSpaces(serviceName, NomadUtils.getManagerUrl(hosts));
            NomadUtils.stopServiceJobs(nomadServerIP, serviceName);
            GrafanaUtils.deleteDashboardFromGrafana(NomadUtils.getGrafanaUrl(hosts), serviceName, spaces);
        } else {
            System.out.println(serviceName + " is not a running service - could not remove it");
            // Terminates the JVM with status 1, so a caller sees a failure when the service was
            // not running.
            System.exit(1);
        }
    }
}
