package org.mileren.cli;

import picocli.CommandLine;

/**
 * Builds the command tree from a main command and its subcommand containers, and runs it.
 */
public class CliExecutor {

    private static CommandLine mainCommand;

    public static CommandLine getMainCommand() {
        return mainCommand;
    }

    public static String formatAnsi(String text) {
        return CommandLine.Help.Ansi.AUTO.string(text);
    }

    /**
     * Runs the command that the arguments name and returns the exit code: 0 when it completes, 1
     * when it fails (its message is printed), 2 on a usage error.
     */
    public static int execute(CliCommand main, String... args) throws Exception {
        mainCommand = toCommandLine(main);
        mainCommand.setExecutionExceptionHandler((e, commandLine, parseResult) -> {
            commandLine.getErr().println(commandLine.getColorScheme().errorText(String.valueOf(e.getMessage())));
            return 1;
        });
        return mainCommand.execute(args);
    }

    private static CommandLine toCommandLine(CliCommand command) throws Exception {
        CommandLine commandLine = new CommandLine(command);
        commandLine.getCommandSpec().mixinStandardHelpOptions(true);
        if (command instanceof SubCommandContainer) {
            for (CliCommand subCommand : ((SubCommandContainer) command).getSubCommands())
                commandLine.addSubcommand(toCommandLine(subCommand));
        }
        return commandLine;
    }
}
