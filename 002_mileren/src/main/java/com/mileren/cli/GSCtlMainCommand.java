/*
 * Root picocli command of the gsctl CLI. main passes it to CliExecutor, and the value that call
 * returns becomes the process exit status. Its own execute only prints the main command's usage.
 * The two options are declared once here and, through ScopeType.INHERIT, are also accepted after
 * any subcommand. getSubCommands builds a new CommandsSet of thirteen subcommands on each call, in
 * the order listed.
 */
package com.mileren.cli;

import com.mileren.cli.config.ConfigCommandProxy;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "gsctl", header = "Create and manage a MileRen cluster")
public class GSCtlMainCommand extends CliCommand implements SubCommandContainer {

    /**
     * INHERIT scope makes --token valid on every subcommand as well; the field stays null when the
     * option is not given.
     */
    @CommandLine.Option(names = "--token", description = "Nomad ACL token", scope = CommandLine.ScopeType.INHERIT)
    private String token;

    @CommandLine.Option(names = "--server", description = "IP of a Nomad server of the cluster", scope = CommandLine.ScopeType.INHERIT)
    private String server;

    public static void main(String[] args) throws Exception {
        // The int that CliExecutor.execute returns is passed straight to System.exit as the exit
        // status.
        System.exit(CliExecutor.execute(new GSCtlMainCommand(), args));
    }

    public String getToken() {
        return token;
    }

    public String getServer() {
        return server;
    }

    @Override
    protected void execute() {
        CliExecutor.getMainCommand().usage(System.out);
    }

    @Override
    public CommandsSet getSubCommands() {
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new InitCommand());
        commandsSet.add(new CreateCommand());
        commandsSet.add(new ImportCommand());
        commandsSet.add(new DestroyCommandProxy());
        commandsSet.add(new ExportCommandProxy());
        commandsSet.add(new InfoCommandProxy());
        commandsSet.add(new ListServicesCommandProxy());
        commandsSet.add(new NodeCommandProxy());
        commandsSet.add(new ConfigCommandProxy());
        commandsSet.add(new DeployCommand());
        commandsSet.add(new UndeployCommand());
        commandsSet.add(new OverviewCommand());
        commandsSet.add(new RunNativeCommand());
        return commandsSet;
    }
}
