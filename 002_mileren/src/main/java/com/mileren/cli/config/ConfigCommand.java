/*
 * Defines the config command group, which does nothing when called bare and exposes three child
 * groups for product version, product type and artifact repository, each with its own ls and use
 * subcommands.
 */
package com.mileren.cli.config;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "config",
        header = "Manage gsctl client configuration")
public class ConfigCommand extends CliCommand implements SubCommandContainer {
    @Override
    protected void execute() throws Exception {
        //no-op
    }

    @Override
    public CommandsSet getSubCommands() {
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new VersionCommand());
        commandsSet.add(new ProductCommand());
        commandsSet.add(new ArtifactRepoCommand());
        return commandsSet;
    }
}
