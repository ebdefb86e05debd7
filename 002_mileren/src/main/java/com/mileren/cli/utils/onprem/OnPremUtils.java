/*
 * Builds GSInstance records for on-premises hosts listed in machine profiles, wraps them as
 * NomadMachine objects, and tears those machines down in parallel. createKeyPair looks for an
 * existing .pem file in the output directory and returns null when it is missing.
 * getRunningMachines puts masters first in server mode and then workers in client mode; all of
 * them share the configured user name and pem path. uninstallClusterMachines connects every
 * machine first and runs uninstall only if no connection failed. Machines are disconnected after
 * the uninstall, whether it succeeds or fails.
 */
package com.mileren.cli.utils.onprem;

import com.mileren.cli.model.AwsProvisionException;
import com.mileren.cli.model.ClusterKeyPair;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.NomadMachine;
import com.mileren.cli.model.OnPrem;
import com.mileren.cli.model.OnPremMachineProfile;
import com.mileren.cli.model.RemoteMachine;
import com.mileren.cli.output.Console;
import com.mileren.cli.utils.gsctl.GSCtlUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnPremUtils {
    private static final Logger logger = LoggerFactory.getLogger(OnPremUtils.class);

    /**
     * Spaces in the key name become underscores before the lookup. For example, "my key" looks for
     * "my_key.pem" inside outputDir. A missing file is only logged and null is returned, so
     * callers must handle null.
     */
    public static ClusterKeyPair createKeyPair(String keyName, Path outputDir) throws AwsProvisionException {
        if(keyName.contains(" "))
            keyName = keyName.replace(" ", "_");
        File pemFile = outputDir.resolve(keyName + ".pem").toFile();
        if(!pemFile.exists()) {
            logger.info(pemFile.getAbsolutePath() + " is Missing, please add one.");
            return null;
        }
        // The pem path is returned as the absolute path of the file that was found above.
        return new ClusterKeyPair(keyName, pemFile.toPath().toAbsolutePath().toString());
    }

    public static List<GSInstance> createInstances(OnPrem onPrem, OnPremMachineProfile profile) {
        return createInstances(onPrem, profile.getHosts(), profile);
    }

    /**
     * Produces one GSInstance per IP, in the order of the given list.
     */
    public static List<GSInstance> createInstances(OnPrem onPrem, List<String> ips, OnPremMachineProfile profile) {
        return ips.stream().map(ip -> createInstance(onPrem, ip, profile)).collect(Collectors.toList());
    }

    /**
     * The host IP fills the last three constructor arguments. In SpotinstUtils those arguments are
     * the instance id, the private address and the public address, so an on-prem host uses its IP
     * for all three.
     */
    public static GSInstance createInstance(OnPrem onPrem, String ip, OnPremMachineProfile profile) {
        return new GSInstance(onPrem.getName(), onPrem.getUserName(), profile.getTags(), profile.getName(), ip, ip, ip);
    }

    /**
     * Collects every host of every worker profile and every master profile. The second and last
     * NomadMachine arguments are left null for all machines.
     */
    public static io.vavr.collection.List<NomadMachine> getRunningMachines(
            OnPrem onPrem, Hosts hosts, Path pemFile) {
        List<GSInstance> workerIds = new ArrayList<>();
        List<GSInstance> masterIds = new ArrayList<>();

        onPrem.getWorkers().getProfiles().forEach(profile -> profile.getHosts().forEach(ip ->
                workerIds.add(new GSInstance(onPrem.getName(), onPrem.getUserName(), profile.getTags(), profile.getName(), ip, ip, ip)))
        );
        onPrem.getMasters().getProfiles().forEach(profile -> profile.getHosts().forEach(ip ->
                masterIds.add(new GSInstance(onPrem.getName(), onPrem.getUserName(), profile.getTags(), profile.getName(), ip, ip, ip)))
        );
        String stubDns = "10.0.0.1";
        String dnsServer = hosts.getMasters() != null && !hosts.getMasters().isEmpty() ? hosts.getMasters().get(0).getPublicIp() : stubDns;
        String finalUser = onPrem.getUserName();
        io.vavr.collection.List<NomadMachine> workersTuples = io.vavr.collection.List.ofAll(workerIds)
                .map(host -> new NomadMachine(NomadMachine.Mode.CLIENT, null, host, finalUser, pemFile, null));
        // Masters are mapped to SERVER mode and come first; workers are appended after them in
        // CLIENT mode, keeping profile and host order.
        io.vavr.collection.List<NomadMachine> remoteMachines = io.vavr.collection.List.ofAll(masterIds)
                .map(host -> new NomadMachine(NomadMachine.Mode.SERVER, null, host, finalUser, pemFile, null))
                .appendAll(workersTuples);
        return remoteMachines;
    }

    public static void uninstallClusterMachines(io.vavr.collection.List<NomadMachine> remoteMachines, Console console) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            console.setSubTask("Waiting for all machines to be connected");
            // Each connect gets a two-minute timeout (120000 ms). anyMatch on a parallel stream
            // stops at the first failure, so some machines may never be tried.
            boolean anyFailure = remoteMachines.toJavaParallelStream().anyMatch(remoteMachine -> {
                try {
                    remoteMachine.connect(TimeUnit.MINUTES.toMillis(2));
                    return false;
                } catch (Exception e) {
                    console.error("Could not connect to machine [" + remoteMachine.getHost() + "]");
                    return true;
                }
            });

            if (anyFailure) {
                // disconnect is called on every machine, whether or not its own connect succeeded,
                // before the failure is reported to the caller.
                remoteMachines.forEach(RemoteMachine::disconnect);
                throw new IllegalArgumentException("Failed to connect to machines");
            }

            console.setSubTask("Starting uninstall on machines");

            // An uninstall failure is rethrown from the parallel stream, which aborts the loop;
            // all machines are still disconnected below.
            try {
                // Machines are uninstalled concurrently. A failure is logged to the console and
                // rethrown as IllegalArgumentException, which ends the stream for the caller.
                remoteMachines.toJavaParallelStream().forEach(machine -> {
                    try {
                        machine.uninstall();
                    } catch (Exception e) {
                        console.error("Uninstall of machine " + machine.getHost() + " has failed");
                        throw new IllegalArgumentException("Uninstall of machine " + machine.getHost() + " has failed");
                    }
                });
            } finally {
                remoteMachines.forEach(RemoteMachine::disconnect);
            }
        } finally {
            executor.shutdownNow();
        }
    }
}
