/*
 * Supports clusters on existing machines rather than provisioned ones. Configured host addresses
 * become GSInstance records, with the same address passed for all three address arguments. A key
 * pair is taken from a .pem file that must already sit in the given directory. NomadMachine
 * entries are built with masters as servers and workers as clients. uninstallClusterMachines
 * connects to the machines in parallel, uninstalls only if every connection succeeded, and
 * disconnects them afterwards.
 */
package com.mileren.cli.utils;

import com.mileren.aws.AwsProvisionException;
import com.mileren.aws.GSInstance;
import com.mileren.cli.model.ClusterKeyPair;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.NomadMachine;
import com.mileren.cli.model.OnPrem;
import com.mileren.cli.model.OnPremMachineProfile;
import com.mileren.cli.output.Console;
import com.mileren.gsctl.RemoteMachine;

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
     * For example, the name "my key" looks for "my_key.pem" in pemDirectory. When that file is
     * absent, the method logs the path and returns null instead of throwing, so callers must check
     * for null. Otherwise the ClusterKeyPair holds the cleaned name and the file's absolute path.
     */
    public static ClusterKeyPair createKeyPair(String keyPairName, Path pemDirectory) throws AwsProvisionException {
        // Replace spaces with underscores
        if (keyPairName.contains(" ")) {
            keyPairName = keyPairName.replace(" ", "_");
        }

        ClusterKeyPair kp = null;
        File f = pemDirectory.resolve(keyPairName + ".pem").toFile();
        if (!f.exists()) {
            logger.info(f.getAbsolutePath() + " is Missing, please add one.");
            return null;
        } else {
            kp = new ClusterKeyPair(keyPairName, f.getAbsolutePath());
        }

        return kp;
    }

    public static List<GSInstance> createInstances(OnPrem onPrem, OnPremMachineProfile profile) {
        return createInstances(onPrem, profile.getHosts());
    }

    /**
     * Builds one instance per address, keeping the list's order.
     */
    public static List<GSInstance> createInstances(OnPrem onPrem, List<String> ips) {
        return ips.stream().map(ip -> createInstance(onPrem, ip)).collect(Collectors.toList());
    }

    public static GSInstance createInstance(OnPrem onPrem, String ip) {
        return new GSInstance(onPrem.getName(), onPrem.getUserName(), ip, ip, ip);
    }

    /**
     * Built entirely from the on-prem configuration, without contacting the machines. Master hosts
     * become SERVER machines and come first, followed by worker hosts as CLIENT machines. A host
     * listed under several profiles appears once per listing.
     */
    public static io.vavr.collection.List<NomadMachine> getRunningMachines(OnPrem onPrem, Hosts hosts, String pemFile) {
        List<GSInstance> workerIds = new ArrayList<>();
        List<GSInstance> masterIds = new ArrayList<>();

        onPrem.getWorkers().getProfiles().forEach(profile -> profile.getHosts().forEach(ip ->
                workerIds.add(new GSInstance(onPrem.getName(), onPrem.getUserName(), ip, ip, ip))));
        onPrem.getMasters().getProfiles().forEach(profile -> profile.getHosts().forEach(ip ->
                masterIds.add(new GSInstance(onPrem.getName(), onPrem.getUserName(), ip, ip, ip))));

        String stubDns = "10.0.0.1";
        // The DNS server given to every machine is the first master's public IP from hosts. The
        // fixed fallback is used when hosts has no masters or a null master list.
        String dnsServer = hosts.getMasters() != null && !hosts.getMasters().isEmpty() ? hosts.getMasters().get(0).getPublicIp() : stubDns;

        final String finalUser = onPrem.getUserName();
        io.vavr.collection.List<NomadMachine> workersTuples = io.vavr.collection.List.ofAll(workerIds)
                .map(host -> new NomadMachine(NomadMachine.Mode.CLIENT, dnsServer, null, host, finalUser, pemFile, null));

        io.vavr.collection.List<NomadMachine> remoteMachines = io.vavr.collection.List.ofAll(masterIds)
                .map(host -> new NomadMachine(NomadMachine.Mode.SERVER, dnsServer, null, host, finalUser, pemFile, null))
                .appendAll(workersTuples);

        return remoteMachines;
    }

    /**
     * Runs in two phases. First it connects to every machine in parallel with a two-minute timeout
     * each. If any connection fails, it disconnects all machines and throws
     * IllegalArgumentException without uninstalling anything. Because anyMatch stops once a
     * failure is found, some machines may never be tried. Otherwise it uninstalls in parallel with
     * workDir and disconnects every machine in the finally block.
     */
    public static void uninstallClusterMachines(io.vavr.collection.List<NomadMachine> remoteMachines, Console console, Path workDir) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            console.setSubTask("Waiting for all machines to be connected");
            boolean anyFailure = remoteMachines
                    .toJavaParallelStream()
                    .anyMatch(remoteMachine -> {
                        try {
                            remoteMachine.connect(TimeUnit.MINUTES.toMillis(2));
                            return false;
                        } catch (Exception e) {
                            console.error("Could not connect to machine [" + remoteMachine.getHost() + "]");
                            return true;
                        }
                    });
            if (anyFailure) {
                remoteMachines.forEach(RemoteMachine::disconnect);
                throw new IllegalArgumentException("Failed to connect to machines");
            }

            console.setSubTask("Starting uninstall on machines");
            try {
                // A failed uninstall is reported on the console and rethrown as
                // IllegalArgumentException. It reaches the caller after the disconnects.
                remoteMachines.toJavaParallelStream().forEach(machine -> {
                    try {
                        machine.uninstall(workDir);
                    } catch (Exception e) {
                        console.error("Uninstall of machine " + machine.getHost() + " has failed");
                        // The exception ends the parallel forEach; the disconnect loop below
                        // still runs in that case.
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
