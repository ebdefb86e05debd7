/*
 * Lists and selects the artifact repository under a picocli command group named artifact-repo,
 * with ls and use subcommands. Both subcommands choose their data source the same way. When
 * GSCtlUtils reports no started cluster and no address was given, they work from the local gsctl
 * YAML; otherwise they go through the client from getClient(). The ls output marks the current
 * repository with a leading "* ", in green when picocli's automatic ANSI detection is on.
 */
package com.mileren.cli.config;

import com.mileren.cli.ProxyCommand;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.gsctl.server.config.artifact.ListArtifactResponse;
import com.mileren.gsctl.server.config.artifact.UseArtifactCommandRemote;
import com.mileren.gsctl.server.config.artifact.UseArtifacttRequest;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "artifact-repo",
        header = "Configure artifact repositories")
public class ArtifactRepoCommandProxy extends CliCommand implements SubCommandContainer {

    @Override
    public CommandsSet getSubCommands() {
        // A new set is built on each call, holding ls and use.
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new RepoListCommand());
        commandsSet.add(new RepoUseCommand());
        return commandsSet;
    }

    /**
     * Does nothing itself; only the subcommands do work.
     */
    @Override
    protected void execute() {
    }

    @CommandLine.Command(name = "ls", header = "List available artifact repositories")
    public static class RepoListCommand extends ProxyCommand {

        @Override
        protected void execute() throws Exception {
            ListArtifactResponse res;
            // Offline case: with no running cluster and no explicit address, the current
            // repository and the repository list both come from the local gsctl YAML instead of
            // the server.
            if (!GSCtlUtils.isClusterStarted() && !isAddressProvided()) {
                GsctlYaml gsctlYaml = GSCtlUtils.getGsctlYaml();
                res = new ListArtifactResponse(gsctlYaml.getCurrentRepository(), gsctlYaml.getRepositories());
            } else {
                res = getClient().listArtifacts();
            }
            String repo = res.getArtifact();
            boolean shown = false;
            // Matching ignores case, so a current value of "Central" marks a listed entry
            // "central".
            for (String repoName : res.getArtifacts()) {
                if (repoName.equalsIgnoreCase(repo)) {
                    shown = true;
                    System.out.print("* ");
                    if (CommandLine.Help.Ansi.AUTO.enabled()) {
                        System.out.println(CliExecutor.formatAnsi("@|green " + repoName + "|@"));
                    } else {
                        System.out.println(repoName);
                    }
                } else {
                    System.out.println(repoName);
                }
            }

            // A current repository that is not among the listed ones is still printed once at the
            // end with the marker, so the selection is visible either way.
            if (!shown) {
                System.out.print("* ");
                if (CommandLine.Help.Ansi.AUTO.enabled()) {
                    System.out.println(CliExecutor.formatAnsi("@|green " + repo + "|@"));
                } else {
                    System.out.println(repo);
                }
            }
        }
    }

    @CommandLine.Command(name = "use", header = "Set artifact repository to use")
    public class RepoUseCommand extends ProxyCommand {

        @CommandLine.Parameters(index = "0", description = "artifact repository to use")
        private String repository;

        @Override
        protected void execute() throws Exception {

            UseArtifacttRequest request = new UseArtifacttRequest(repository);
            // Without a running cluster or an address, the change needs an existing gsctl YAML
            // file; if it is absent, a GSCtlException stops the command before the request is run.
            if (!GSCtlUtils.isClusterStarted() && !isAddressProvided()) {
                if (!GSCtlUtils.getGsctlYamlFile().toFile().exists()) {
                    throw new GSCtlException("Could not detect cluster. Make sure cluster is initialized or created");
                }
                new UseArtifactCommandRemote().execute(request);
            } else {
                // With a cluster or an address, the server is told first, and the same request is
                // then also run through UseArtifactCommandRemote in this process.
                getClient().useArtifact(request);
                new UseArtifactCommandRemote().execute(request);
            }
        }
    }
}
