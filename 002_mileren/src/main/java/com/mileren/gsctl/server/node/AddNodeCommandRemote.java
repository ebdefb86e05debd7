/*
 * Adds nodes to one cluster component as a background job tracked by request id in the
 * StatusManager. execute records RUNNING and hands run to the context's executor. run validates,
 * calls addNode, reloads cluster data and opens inbound rules on the other components. It then
 * installs Nomad client software on the new instances, with the first master as server. Any
 * exception leads to undoChanges and an ERROR status. The fields carry state from validate through
 * run to undoChanges, so each request needs its own instance, which is why AddNodeHandler creates
 * a new one per call.
 */
package com.mileren.gsctl.server.node;

import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.NomadMachine;
import com.mileren.cli.output.Console;
import com.mileren.cli.utils.aws.Ec2ClientHolder;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.vault.AWSCredentials;
import com.mileren.gsctl.server.Context;
import com.mileren.gsctl.server.ServerConsole;
import com.mileren.gsctl.server.Status;
import com.mileren.gsctl.server.StatusManager;

import io.vavr.Predicates;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddNodeCommandRemote {
    private static final Logger logger = LoggerFactory.getLogger(AddNodeCommandRemote.class);

    private ClusterDynamicResources dynamicResources;
    private ClusterYaml clusterYaml;
    private Hosts hosts;
    /**
     * Starts empty, so undoChanges still has a list to pass if addNode throws before assigning it.
     */
    private List<GSInstance> instances = new ArrayList<>();
    private ClusterComponent componentToBeAppended;

    /**
     * Returns at once with the status snapshot taken just after RUNNING was recorded; run writes
     * the final state later under the same request id.
     */
    public Status execute(AddNodeRequest req, Context context) {
        final String requestId = context.nextId("add-node");
        if (logger.isDebugEnabled()) {
            logger.debug("Received request for add-node: " + req.toString() + ". request id: " + requestId);
        } else {
            logger.info("Received request for add-node. request id: " + requestId);
        }

        context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Validating request");

        context.executeAsync(() -> run(req, requestId, context.statusManager));

        return context.statusManager.getStatus(requestId);
    }

    private void run(AddNodeRequest req, String requestId, StatusManager statusManager) {
        AWSCredentials credentials = req.getAwsCredentials();
        // The EC2 client is set up before the console opens and closed in the outer finally, so it
        // is released even if building the console or any step throws.
        Ec2ClientHolder.initialize(credentials);
        try (Console console = new ServerConsole("Add node", requestId, statusManager)) {
            // Passed to installOnHosts; shutdownNow in the inner finally stops it whether
            // installation succeeded or failed.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Thread hook = null;
            try {
                logger.debug("Validating request {}", requestId);
                console.beginStep("Validating", "");
                // Must come first: it sets componentToBeAppended, clusterYaml, hosts and
                // dynamicResources, which the later steps read, and it can drop already-known IPs
                // from the request.
                validate(console, req);
                logger.debug("Adding nodes for request {}", requestId);

                console.beginStep("Adding nodes to cluster", "");
                String user = componentToBeAppended.getUserName();
                instances = componentToBeAppended.addNode(console, req.getIps(), req.getMachineProfileName(), req.getCount());
                logger.debug("Added {} nodes for request {}", instances.size(), requestId);
                // Reloads the yaml, hosts and dynamic resources after addNode, so the member list
                // and pem lookups below use data read after the add.
                updateResources();
                final List<String> addedPrivateIps = instances.stream().map(GSInstance::getPrivateIp).collect(Collectors.toList());
                for (ClusterComponent component : clusterYaml.getClusterComponents()) {
                    if (!component.getName().equalsIgnoreCase(componentToBeAppended.getName())) {

                        logger.debug("Adding inbound rules for " + addedPrivateIps.toString());

                        component.addInboundRules(addedPrivateIps);
                    }
                }
                // update manager
                final String members = String.join(" ",
                        io.vavr.collection.List.ofAll(hosts.getMasters())
                                .appendAll(hosts.getWorkers())
                                .map(GSInstance::getPrivateIp)
                                .toJavaList());
                Path pemFile = GSCtlUtils.resolvePemFileLocation(componentToBeAppended.getName(), dynamicResources, clusterYaml);
                io.vavr.collection.List<NomadMachine> nomadMachines = io.vavr.collection.List.ofAll(instances)
                        .map(host -> new NomadMachine(NomadMachine.Mode.CLIENT, members, host, user, pemFile, null));

                logger.debug("Installing software for request {}", requestId);
                console.beginStep("Installing software", "");
                // The first master becomes the SERVER machine; an empty master list makes get(0)
                // throw, which sends run into the undo path.
                GSInstance firstGSInstance = hosts.getMasters().get(0);
                Path firstMachinePemFile = GSCtlUtils.resolvePemFileLocation(firstGSInstance.getComponentName(), dynamicResources, clusterYaml);
                NomadMachine firstMachine = new NomadMachine(
                        NomadMachine.Mode.SERVER, members, firstGSInstance, firstGSInstance.getUserName(), firstMachinePemFile, null);
                logger.debug("Using [{}] as first machine for request {}", firstMachine.getHost(), requestId);

                GSCtlUtils.installOnHosts(console, firstMachine, nomadMachines, executor, false);
                logger.info("Successfully added {} new instances for request {}", instances.size(), requestId);
                statusManager.updateStatus(requestId, Status.State.SUCCESS, instances.size() + " new nodes were added");

            } catch (Exception e) {
                // Validation failures land here too; undo then acts only if a component had been
                // found.
                logger.error("Failed to add node for request " + requestId + ". Undoing changes..", e);
                console.setSubTask("Failed, undoing changes");
                String message;
                try {
                    logger.debug("Undoing changes..");
                    undoChanges(console);
                    message = "Successfully undone changes";
                    logger.info(message + " for request {}", requestId);
                    // Status is ERROR even when undo succeeds, because the nodes were not added.
                    statusManager.updateStatus(requestId, Status.State.ERROR, "Failed to add node: " + e.getMessage() + ".");

                } catch (GSCtlException g) {
                    logger.error("Failed to undo changes", g);
                    // Only a GSCtlException from undo is caught; both messages then go into the
                    // ERROR status.
                    statusManager.updateStatus(requestId, Status.State.ERROR, "Failed to add node" + e.getMessage() + ". Could not undo changes: " + g.getMessage());
                }
            } finally {
                executor.shutdownNow();
            }
        } finally {
            Ec2ClientHolder.close();
        }
    }

    /**
     * Reverses the add for the instances recorded so far, then writes the held yaml and hosts
     * back; it does nothing when validate failed before finding the component.
     */
    private void undoChanges(Console console) throws GSCtlException {
        if (componentToBeAppended != null ) {
            componentToBeAppended.undoAddNode(console, instances);
            GsctlDataHelper.updateClusterYaml(clusterYaml);
            GsctlDataHelper.updateHosts(hosts);
        }
    }

    private void updateResources() throws GSCtlException {
        // Reload yaml
        clusterYaml = GsctlDataHelper.getClusterYaml();
        // Reload current hosts
        hosts = GsctlDataHelper.getHosts();
        // Reload dynamic resources
        dynamicResources = GsctlDataHelper.getClusterDynamicResources();
    }

    private void validate(Console console, AddNodeRequest request) throws GSCtlException, IOException {
        clusterYaml = GsctlDataHelper.getClusterYaml();
        hosts = GsctlDataHelper.getHosts();

        componentToBeAppended = clusterYaml.getClusterComponent(request.getComponentName());
        if (componentToBeAppended == null) {
            logger.debug("Couldn't find component: {}", request.getComponentName());
            console.error("Couldn't find component: " + request.getComponentName());
            throw new IllegalArgumentException("Couldn't find component: " + request.getComponentName());
        }

        dynamicResources = GsctlDataHelper.getClusterDynamicResources();

        componentToBeAppended.basicValidate(console);
        GSCtlUtils.validateHosts(request.getIps());
        List<String> existingIps = GSCtlUtils.getExistingPublicIps(hosts, request.getIps());
        if (!existingIps.isEmpty()) {
            logger.warn("Hosts already exists: [" + String.join(",", existingIps) + "] ignoring them.");
            List<String> ips = request.getIps().stream().filter(Predicates.not((existingIps::contains))).collect(Collectors.toList());
            request.getIps().clear();
            request.getIps().addAll(ips);
        }
    }

}
