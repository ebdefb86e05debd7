/*
 * Declares an overview command with cluster-name and export options that execute never reads.
 * Running it only prints a fixed placeholder message.
 */
package com.mileren.cli;

import org.mileren.cli.CliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "overview",
        header = "Print an overview of the cluster nodes")
public class OverviewCommand extends CliCommand {
    @CommandLine.Option(names = "--cluster-name", description = "Cluster name", defaultValue = "$USERNAME_$HOSTNAME")
    String clusterName;

    @CommandLine.Option(names = "--export", description = "Produce a .yml snapshot of the cluster")
    boolean export;

    @Override
    public void execute() {
        System.out.println("under construction");
    }
}
