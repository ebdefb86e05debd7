/*
 * Request body for removing nodes: private and/or public IPs, machine profile, count, target
 * component name and AWS credentials for the EC2 client.
 */
package com.mileren.gsctl.server.node;

import com.mileren.cli.utils.vault.AWSCredentials;

import java.util.List;

public class RemoveNodeRequest {

    /**
     * Either IP list may be null; the master check in RemoveNodeCommandRemote skips a null list
     * rather than failing on it.
     */
    private final List<String> privateIps;
    private final List<String> publicIps;
    private final String machineProfileName;
    private final int count;
    private final String componentName;
    private final AWSCredentials awsCredentials;

    /**
     * Both IP lists, profile and count go straight to the component's removeNode; the component
     * name picks which component that is.
     */
    public RemoveNodeRequest(List<String> privateIps, List<String> publicIps, String machineProfileName, int count, String componentName, AWSCredentials awsCredentials) {
        this.privateIps = privateIps;
        this.publicIps = publicIps;
        this.machineProfileName = machineProfileName;
        this.count = count;
        this.componentName = componentName;
        this.awsCredentials = awsCredentials;
    }

    public List<String> getPrivateIps() {
        return privateIps;
    }

    public List<String> getPublicIps() {
        return publicIps;
    }

    public String getMachineProfileName() {
        return machineProfileName;
    }

    public int getCount() {
        return count;
    }

    public String getComponentName() {
        return componentName;
    }

    public AWSCredentials getAwsCredentials() {
        return awsCredentials;
    }

    /**
     * Omits awsCredentials, so the debug log that prints this request does not show them.
     */
    @Override
    public String toString() {
        return "RemoveNodeRequest{" +
                "privateIps=" + privateIps +
                ", publicIps=" + publicIps +
                ", machineProfileName='" + machineProfileName + '\'' +
                ", count=" + count +
                ", componentName='" + componentName + '\'' +
                '}';
    }
}
