/*
 * Groups the client configuration commands under config, exposing product-version, product-type
 * and artifact-repo as subcommands.
 */
package com.mileren.cli.config;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "config",
        header = "Manage gsctl client configuration")
public class ConfigCommandProxy extends CliCommand implements SubCommandContainer {

    /**
     * No action of its own; only the subcommands do work.
     */
    @Override
    protected void execute() {
    }

    @Override
    public CommandsSet getSubCommands() {
        // A fresh set with the three command groups is returned on each call.
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new VersionCommandProxy());
        commandsSet.add(new ProductCommandProxy());
        commandsSet.add(new ArtifactRepoCommandProxy());
        return commandsSet;
    }
}
