package com.mileren.cli.output;

import picocli.CommandLine;

/**
 * Picks the console for a stage: redrawn ANSI lines on a terminal, plain lines otherwise.
 */
public class ConsoleBuilder {

    private final String stage;

    public ConsoleBuilder(String stage) {
        this.stage = stage;
    }

    public Console build() {
        return CommandLine.Help.Ansi.AUTO.enabled() ? new AnsiConsole(stage) : new MonoConsole(stage);
    }
}
