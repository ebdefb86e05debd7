/*
 * Implements the add subcommand. It resolves AWS credentials from the SDK's default provider chain
 * and packs them with the chosen IPs, profile, count and component name into an AddNodeRequest. It
 * sends that request through the client inherited from ProxyCommand, then blocks until the request
 * id returned by the server reaches a final status.
 */
package com.mileren.cli;

import com.mileren.cli.utils.vault.AWSCredentials;
import com.mileren.gsctl.server.node.AddNodeRequest;

import io.vavr.control.Try;

import java.util.List;

import picocli.CommandLine;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

@CommandLine.Command(name = "add",
        header = "Add a new worker node to cluster")
public class AddNodeCommandProxy extends ProxyCommand {

    @CommandLine.Option(names = "--ip",
            description = "IP of node to add to a profile")
    private List<String> ips;

    @CommandLine.Option(names = "--profile",
            description = "Name of worker machine profile to increase it's nodes. By default uses the first worker profile of AWS/On-premise based on cluster mode in the provided cluster yaml")
    private String machineProfileName;

    @CommandLine.Option(names = "--count",
            description = "Amount of AWS worker nodes to add to profile. Not applicable for On-premise cluster",
            defaultValue = "1")
    private int count;

    @CommandLine.Parameters(index = "0",
            description = "Name of the component to append to, for example: \"aws_1\" ")
    private String componentName;

    @Override
    public void execute() throws Exception {
        // Try catches any failure while resolving credentials and getOrNull turns it into null. A
        // machine without AWS credentials can still run the command, and the request then carries
        // null credentials.
        AWSCredentials awsCredentials = Try.ofSupplier(() -> DefaultCredentialsProvider.create().resolveCredentials()).map(cred -> new AWSCredentials(cred.accessKeyId(), cred.secretAccessKey())).getOrNull();

        AddNodeRequest req = new AddNodeRequest(ips, machineProfileName, count, componentName, awsCredentials);
        // The server's reply id is the handle passed to waitForFinalStatus, with "add node" as the
        // label for the operation.
        String requestId = getClient().addNode(req).getId();
        waitForFinalStatus(requestId, "add node");
    }
}
