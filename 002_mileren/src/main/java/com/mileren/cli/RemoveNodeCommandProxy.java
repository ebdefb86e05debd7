/*
 * Sends a remove-node request for the named component and blocks until the API reports a final
 * status. The request carries the optional private and public IP lists, an AWS machine profile
 * with a count (default 1), and credentials from the AWS default provider chain.
 */
package com.mileren.cli;

import com.mileren.cli.utils.vault.AWSCredentials;
import com.mileren.gsctl.server.node.RemoveNodeRequest;

import io.vavr.control.Try;

import java.util.List;

import picocli.CommandLine;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

@CommandLine.Command(name = "remove", header = "Removes a worker node from cluster")
public class RemoveNodeCommandProxy extends ProxyCommand {

    @CommandLine.Option(names = "--private-ip", description = "Private ip of node to remove")
    private List<String> privateIps;

    @CommandLine.Option(names = "--public-ip", description = "Public ip of node to remove")
    private List<String> publicIps;

    @CommandLine.Option(names = "--profile", description = "Name of AWS worker machine profile to decrease nodes count")
    private String machineProfileName;

    @CommandLine.Option(names = "--count", description = "Amount of AWS worker nodes to remove from profile", defaultValue = "1")
    private int count;

    @CommandLine.Parameters(index = "0",description = "Name of the component to remove from, for example: \"aws_1\" ")
    private String componentName;

    @Override
    public void execute() throws Exception {
        // Retrieve AWS Credentials
        AWSCredentials awsCredentials = Try.ofSupplier(() -> DefaultCredentialsProvider.create().resolveCredentials())
                .map(cred -> new AWSCredentials(cred.accessKeyId(), cred.secretAccessKey())).getOrNull();

        // awsCredentials is null when the default chain resolves nothing, because Try.getOrNull
        // discards the failure. The request is still sent. IP options that were not given leave
        // their lists null.
        RemoveNodeRequest req = new RemoveNodeRequest(privateIps, publicIps, machineProfileName, count, componentName, awsCredentials);
        String requestId = getClient().removeNode(req).getId();
        // Progress is printed under the "remove node" stage. An ERROR state ends the wait without
        // an exception.
        waitForFinalStatus(requestId, "remove node");
    }

}
