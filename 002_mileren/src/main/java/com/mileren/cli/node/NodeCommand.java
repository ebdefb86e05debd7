/*
 * Groups the add, remove and list node commands under "node".
 */
package com.mileren.cli.node;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine.Command;

@Command(name = "node",  header = "Manage the cluster nodes")
public class NodeCommand extends CliCommand implements SubCommandContainer  {

    /**
     * Does nothing when invoked without a subcommand.
     */
    @Override
    protected void execute() {

    }

    @Override
    public CommandsSet getSubCommands() {
        final CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new AddNodeCommand());
        commandsSet.add(new RemoveNodeCommand());
        commandsSet.add(new ListNodesCommand());
        return commandsSet;
    }
}
