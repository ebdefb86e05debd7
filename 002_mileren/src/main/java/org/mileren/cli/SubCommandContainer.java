package org.mileren.cli;

/**
 * A command that groups subcommands.
 */
public interface SubCommandContainer {

    CommandsSet getSubCommands() throws Exception;
}
