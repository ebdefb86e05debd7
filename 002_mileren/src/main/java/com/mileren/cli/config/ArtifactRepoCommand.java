/*
 * Groups two subcommands, ls and use, that read and change which artifact repository the client
 * uses, both working from the shared workDir. ls loads the GsctlYaml from workDir, prints every
 * listed repository and marks the current one with an asterisk, in green when ANSI output is on.
 * use checks its preconditions, adds a new URL to the stored list, writes the YAML back, and then
 * records the URL as current through GSCtlUtils.setArtifactRepo.
 */
package com.mileren.cli.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.utils.GSCtlUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "artifact-repo",
        header = "Configure artifact repositories")
public class ArtifactRepoCommand extends CliCommand implements SubCommandContainer {
    /**
     * Empty relative path, so work-directory lookups resolve against the process's current
     * directory; the inner command classes are non-static and read this field of their enclosing
     * instance.
     */
    protected Path workDir = Paths.get("");
    @Override
    public CommandsSet getSubCommands() {
        // A fresh set is built on each call, and each subcommand is an inner instance bound to
        // this object so it shares workDir.
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new RepoListCommand());
        commandsSet.add(new RepoUseCommand());
        return commandsSet;
    }

    /**
     * Nothing runs for the bare group name; the work is done by the subcommands.
     */
    @Override
    protected void execute() {
        //no-op
    }


    @CommandLine.Command(name = "ls", header = "List available artifact repositories")
    public class RepoListCommand extends CliCommand {
        @Override
        protected void execute() throws Exception {
            GsctlYaml gsctlYaml = GSCtlUtils.getGsctlYaml(workDir);
            String repo = gsctlYaml.getCurrentRepository();
            // Records whether the current repository appeared in the list, so that it can still be
            // printed after the loop.
            boolean shown =false;
            for (String repoName : gsctlYaml.getRepositories()) {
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
            // When the current repository is not among the listed ones, it is printed last with
            // the marker, so the active choice still appears.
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
    public class RepoUseCommand extends CliCommand {

        @CommandLine.Parameters(
                index = "0",
                description = "artifact repository to use")
        private String repository;

        @Override
        protected void execute() throws Exception {
            // The .gsctl directory must already exist; without it the command fails before any
            // file is read or written.
            if (!GSCtlUtils.getGsctlDir(workDir).toFile().exists()) {
                throw new GSCtlException("Unable to find .gsctl dir, please init cluster before setting artifact repository");
            }
            if (!repository.startsWith("http")){
                throw new GSCtlException("Illegal artifact-repo url, must be a valid link prefix");
            }
            GsctlYaml gsctlYaml = GSCtlUtils.getGsctlYaml(workDir);
            // Duplicates are avoided by exact, case-sensitive matching; only a URL not yet listed
            // causes the YAML file to be rewritten.
            if (!gsctlYaml.getRepositories().contains(repository)) {
                gsctlYaml.getRepositories().add(repository);
                ObjectMapper mapper = GSCTLObjectMapper.getMapper();
                mapper.writeValue(GSCtlUtils.getGsctlYamlFile(workDir).toFile(), gsctlYaml);
            }
            // Runs whether or not the URL was just added, so choosing a repository that is already
            // listed still switches to it.
            GSCtlUtils.setArtifactRepo(workDir, repository);
        }
    }
}
