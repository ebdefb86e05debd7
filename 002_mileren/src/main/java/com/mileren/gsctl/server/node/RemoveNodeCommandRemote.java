/*
 * Removes nodes from one cluster component as a background job tracked by request id. execute
 * records RUNNING and schedules run. run validates, asks the component to remove the nodes and
 * drops inbound rules for their private IPs on the other components. The fields are set by
 * validate and read by run, so each request uses its own instance.
 */
package com.mileren.gsctl.server.node;

import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.output.Console;
import com.mileren.cli.utils.aws.Ec2ClientHolder;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.vault.AWSCredentials;
import com.mileren.gsctl.server.Context;
import com.mileren.gsctl.server.ServerConsole;
import com.mileren.gsctl.server.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveNodeCommandRemote {
    private static final Logger logger = LoggerFactory.getLogger(RemoveNodeCommandRemote.class);

    private ClusterYaml clusterYaml;
    private ClusterComponent componentToRemoveFrom;

    public Status execute(RemoveNodeRequest req, Context context) {
        final String requestId = context.nextId("remove-node");
        if (logger.isDebugEnabled()) {
            logger.debug("Received remove-node request - " + req.toString() + ". request id: " + requestId);
        } else {
            logger.info("Received remove-node request. request id: " + requestId);
        }

        context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Validating request");

        // execute returns the RUNNING snapshot at once; run writes SUCCESS later under the same
        // id.
        context.executeAsync(() -> run(req, context, requestId));

        return context.statusManager.getStatus(requestId);
    }

    private void run(RemoveNodeRequest req, Context context, String requestId) {
        AWSCredentials credentials = req.getAwsCredentials();
        // Closed in the outer finally, so the EC2 client is released even if validation or removal
        // throws.
        Ec2ClientHolder.initialize(credentials);

        try (Console console = new ServerConsole("remove node", requestId, context.statusManager)) {
            try {

                logger.debug("Validating request {}", requestId);
                console.beginStep("Validating", "");
                // Sets clusterYaml and componentToRemoveFrom, which the removal step needs, and
                // rejects any request that names a master.
                validate(console, req);

                logger.debug("Starting to remove nodes for request {}", requestId);
                console.beginStep("Removing nodes", "");
                // removeNode returns the removed instances; only their private IPs are kept, to
                // remove rules on the other components.
                final List<String> privateIpsRemoved = componentToRemoveFrom
                        .removeNode(console, req.getPrivateIps(), req.getPublicIps(), req.getMachineProfileName(), req.getCount())
                        .stream()
                        .map(GSInstance::getPrivateIp)
                        .collect(Collectors.toList());

                for (ClusterComponent component : clusterYaml.getClusterComponents()) {
                    // Names are compared case-insensitively, so the component that lost nodes is
                    // skipped whatever its case.
                    if (!component.getName().equalsIgnoreCase(componentToRemoveFrom.getName())) {
                        logger.debug("Removing inbound rules for {}", privateIpsRemoved.toString());
                        component.removeInboundRules(privateIpsRemoved);
                    }
                }
                logger.info(privateIpsRemoved.size() + " nodes were removed successfully for request {}", requestId);
                context.statusManager.updateStatus(requestId, Status.State.SUCCESS, privateIpsRemoved.size()+" nodes were removed successfully");

            } catch (Exception e) {
                // Failure is reported through the log and console.error only; no SUCCESS status is
                // recorded and a partial removal is not undone.
                logger.error("Failed to remove nodes for request id " + requestId, e);
                console.error("Failed to remove nodes: " + e.getMessage());
            }
        } finally {
            Ec2ClientHolder.close();
        }

    }

    /**
     * Loads yaml and hosts, resolves the component (IllegalArgumentException if absent), checks IP
     * formats and throws GSCtlException if any requested IP belongs to a master.
     */
    private void validate(Console console, RemoveNodeRequest req) throws Exception {
        clusterYaml = GsctlDataHelper.getClusterYaml();
        Hosts hosts = GsctlDataHelper.getHosts();
        String componentName = req.getComponentName();

        // validating component name existence
        componentToRemoveFrom = clusterYaml.getClusterComponent(componentName);
        if (componentToRemoveFrom == null) {
            logger.debug("Couldn't find component: {}", componentName);
            console.error("Couldn't find component: " + componentName);
            throw new IllegalArgumentException("Couldn't find component: " + componentName);
        }
        List<String> publicIps = req.getPublicIps();
        List<String> privateIps = req.getPrivateIps();

        // First basic check on the IPS provided format
        GSCtlUtils.validateHosts(publicIps);
        GSCtlUtils.validateHosts(privateIps);
        GSCtlUtils.getServiceIp();

        // validating we did not get master public IP or private IP
        List<String> mastersPublicIpsInstances = new ArrayList<>();
        if (publicIps != null) {
            mastersPublicIpsInstances = hosts.getMasters()
                    .stream().map(GSInstance::getPublicIp)
                    .filter(publicIps::contains).collect(Collectors.toList());
        }

        List<String> mastersPrivateIpsInstances = new ArrayList<>();
        if (privateIps != null) {
            mastersPrivateIpsInstances = hosts.getMasters()
                    .stream().map(GSInstance::getPrivateIp)
                    .filter(privateIps::contains).collect(Collectors.toList());
        }

        // basicValidate runs only when neither list names a master; otherwise the request fails.
        if (mastersPublicIpsInstances.isEmpty() && mastersPrivateIpsInstances.isEmpty()) {
            componentToRemoveFrom.basicValidate(console);
            return;
        }
        logger.debug("Found out one of the requested IPs is a master instance - can not remove master node");
        throw new GSCtlException("Can not remove master node");

    }

}
