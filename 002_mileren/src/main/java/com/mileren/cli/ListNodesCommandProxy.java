/*
 * Fetches the cluster's nodes through the shared API client and prints master nodes, then worker
 * nodes. Each node is numbered from 1 and shown with its id, the component that owns it, and its
 * addresses.
 */
package com.mileren.cli;

import com.mileren.cli.model.GSInstance;
import com.mileren.gsctl.server.node.ListNodesResponse;

import picocli.CommandLine;

@CommandLine.Command(name = "list", header = "List all cluster nodes")
public class ListNodesCommandProxy extends ProxyCommand {


    @Override
    public void execute() throws Exception {
        ListNodesResponse res = getClient().listNodes();
        System.out.println("Master nodes:");
        int i=1;
        for (GSInstance master : res.getHosts().getMasters()) {
            System.out.println("[" + i + "] id: " + master.getId());
            System.out.println("    Property of: " + master.getComponentName());
            // The public IP line is printed only when it differs from the private IP, compared
            // case-insensitively, so nodes with a single address show it once.
            if(!master.getPublicIp().equalsIgnoreCase(master.getPrivateIp()))
                System.out.println("    public ip: " + master.getPublicIp());
            System.out.println("    private ip: " + master.getPrivateIp());
            i++;
        }
        System.out.println("Worker nodes:");
        // The counter is reset so worker numbering starts again at 1.
        i=1;
        for (GSInstance worker : res.getHosts().getWorkers()) {
            System.out.println("[" + i + "] id: " + worker.getId());
            System.out.println("    Property of: " + worker.getComponentName());
            if(!worker.getPublicIp().equalsIgnoreCase(worker.getPrivateIp()))
                System.out.println("    public ip: " + worker.getPublicIp());
            System.out.println("    private ip: " + worker.getPrivateIp());
            i++;
        }
    }

}
