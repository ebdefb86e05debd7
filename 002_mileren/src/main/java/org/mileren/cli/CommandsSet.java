/*
 * Collects subcommands in a list, keeping the order they were added and any duplicates; add
 * returns this, so registrations can be chained.
 */
package org.mileren.cli;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subcommand instances, in the order they are registered.
 */
public class CommandsSet implements Iterable<CliCommand> {

    private final List<CliCommand> commands = new ArrayList<>();

    public CommandsSet add(CliCommand command) {
        commands.add(command);
        return this;
    }

    @Override
    public Iterator<CliCommand> iterator() {
        return commands.iterator();
    }
}
