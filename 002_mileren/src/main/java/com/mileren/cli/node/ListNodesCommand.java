/*
 * Prints every master and then every worker recorded in the hosts file under the working
 * directory, after validate confirms the tool directory and hosts file exist and parses that file.
 */
package com.mileren.cli.node;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.aws.GSInstance;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mileren.cli.CliCommand;

import picocli.CommandLine.Command;

import static com.mileren.cli.utils.GSCtlUtils.getGsctlDir;
import static com.mileren.cli.utils.GSCtlUtils.getHostsFile;

@Command(name = "list",  header = "List all cluster nodes")
public class ListNodesCommand extends CliCommand {

    private Path workDir;
    private Hosts hosts;

    @Override
    public void execute() throws Exception {
        workDir = Paths.get("");
        validate();
        System.out.println("Master nodes:");
        // Numbering restarts at 1 for each group, so masters and workers are each listed from [1].
        int i = 1;
        for (GSInstance master : hosts.getMasters()) {
            System.out.println("["+i+"] id: " + master.getId());
            System.out.println("    Property of: " + master.getComponentName());
            // The public IP line appears only when it differs from the private IP, ignoring case;
            // a machine whose two addresses are equal shows only its private IP.
            if(!master.getPublicIp().equalsIgnoreCase(master.getPrivateIp()))
                System.out.println("    public ip: " + master.getPublicIp());
            System.out.println("    private ip: " + master.getPrivateIp());
            i++;
        }

        System.out.println("Worker nodes:");
        i = 1;
        for (GSInstance worker : hosts.getWorkers()) {
            System.out.println("["+i+"] id: " + worker.getId());
            System.out.println("    Property of: " + worker.getComponentName());
            if(!worker.getPublicIp().equalsIgnoreCase(worker.getPrivateIp()))
                System.out.println("    public ip: " + worker.getPublicIp());
            System.out.println("    private ip: " + worker.getPrivateIp());
            i++;
        }
    }

    /**
     * A missing directory or hosts file raises GSCtlException before anything is printed; hosts
     * stays null until this method parses the file, so execute must call it first.
     */
    private void validate() throws GSCtlException, IOException {

        Path gsctlDir = getGsctlDir(workDir);

        if (!gsctlDir.toFile().exists()) {
            throw new GSCtlException("Unable to find " + gsctlDir.toAbsolutePath());
        }

        Path hostsFile = getHostsFile(workDir);
        if (!hostsFile.toFile().exists()) {
            throw new GSCtlException("Unable to find " + hostsFile.toAbsolutePath() + ", no running nodes");
        }

        final ObjectMapper mapper = GSCTLObjectMapper.getMapper();
        hosts = mapper.readValue(hostsFile.toFile(), Hosts.class);
    }

}
