/*
 * Groups the node subcommands under "node": AddNodeCommandProxy, node removal and node listing.
 */
package com.mileren.cli;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "node", header = "Manage the cluster nodes")
public class NodeCommandProxy extends CliCommand implements SubCommandContainer {
    /**
     * Intentionally does nothing; all work happens in the subcommands returned below.
     */
    @Override
    protected void execute() {

    }

    @Override
    public CommandsSet getSubCommands() throws Exception {
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new AddNodeCommandProxy());
        commandsSet.add(new RemoveNodeCommandProxy());
        commandsSet.add(new ListNodesCommandProxy());
        return commandsSet;
    }
}
