/*
 * Request body for adding nodes: the IPs, machine profile, count, target component name and AWS
 * credentials used for the EC2 client.
 */
package com.mileren.gsctl.server.node;

import com.mileren.cli.utils.vault.AWSCredentials;

import java.util.List;

public class AddNodeRequest {
    /**
     * AddNodeCommandRemote clears and refills this list to drop IPs that already exist, so it has
     * to be a mutable list such as the one Gson builds.
     */
    private final List<String> ips;
    private final String machineProfileName;
    private final int count;
    private final String componentName;
    private final AWSCredentials awsCredentials;

    public AddNodeRequest(List<String> ips, String machineProfileName, int count, String componentName, AWSCredentials awsCredentials) {
        this.ips = ips;
        this.machineProfileName = machineProfileName;
        this.count = count;
        this.componentName = componentName;
        this.awsCredentials = awsCredentials;
    }

    public List<String> getIps() {
        return ips;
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
     * Leaves out awsCredentials, so the debug log in AddNodeCommandRemote, which prints this
     * string, does not show them.
     */
    @Override
    public String toString() {
        return "AddNodeRequest{" +
                "ips=" + ips +
                ", machineProfileName='" + machineProfileName + '\'' +
                ", count=" + count +
                ", componentName='" + componentName + '\'' +
                '}';
    }
}
