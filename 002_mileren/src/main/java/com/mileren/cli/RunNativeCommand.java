/*
 * Registers "run-native" with a --name option whose default is the string "$USERNAME_$HOSTNAME".
 * execute prints a fixed message and does not read clusterName.
 */
package com.mileren.cli;

import org.mileren.cli.CliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "run-native", header = "Run native nomad services")
public class RunNativeCommand extends CliCommand {
    @CommandLine.Option(names = "--name", description = "Cluster name", defaultValue = "$USERNAME_$HOSTNAME")
    String clusterName;

    @Override
    public void execute() {
        System.out.println("under construction");
    }
}
