/*
 * Supplies product-version ls and use subcommands that share workDir from the enclosing instance.
 * ls prints the versions from GSCtlUtils.listVersions, including early-access ones only with the
 * hidden --ea flag, and marks the current version, appending it if it is not in the list. use
 * requires the .gsctl directory, accepts a version found in the list without early-access entries
 * or any value given with --force, and saves it through GSCtlUtils.setVersion.
 */
package com.mileren.cli.config;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.utils.GSCtlUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "product-version",
        header = "Configure MileRen product version")
public class VersionCommand extends CliCommand implements SubCommandContainer {
    protected Path workDir = Paths.get("");

    @Override
    public CommandsSet getSubCommands() {
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new VersionListCommand());
        commandsSet.add(new VersionUseCommand());
        return commandsSet;
    }

    @Override
    protected void execute() {
        //no-op
    }

    @CommandLine.Command(name = "ls", header = "List available MileRen product versions")
    public class VersionListCommand extends CliCommand {
        /**
         * Hidden from help output; false by default and passed straight to listVersions.
         */
        @CommandLine.Option(names = "--ea", description = "show early access versions", hidden = true)
        boolean earlyAccess;

        @Override
        protected void execute() throws Exception {
            String version = GSCtlUtils.getVersion(workDir);
            // Set once the current version matches a listed entry; otherwise the version is
            // printed after the loop so the active one still appears.
            boolean shown = false;
            for (String versionName : GSCtlUtils.listVersions(earlyAccess)) {
                if (versionName.equalsIgnoreCase(version)) {
                    shown = true;
                    System.out.print("* ");
                    if (CommandLine.Help.Ansi.AUTO.enabled()) {
                        System.out.println(CliExecutor.formatAnsi("@|green " + versionName + "|@"));
                    } else {
                        System.out.println(versionName);
                    }
                } else {
                    System.out.println(versionName);
                }
            }

            // For example, a current "1.0" with the list ["2.0"] prints "2.0" and then "* 1.0".
            if (!shown) {
                System.out.print("* ");
                if (CommandLine.Help.Ansi.AUTO.enabled()) {
                    System.out.println(CliExecutor.formatAnsi("@|green " + version + "|@"));
                } else {
                    System.out.println(version);
                }
            }
        }

    }

    @CommandLine.Command(name = "use", header = "Set MileRen product version to use")
    public class VersionUseCommand extends CliCommand {

        @CommandLine.Parameters(
                index = "0",
                description = "MileRen version to use")
        private String version;

        @CommandLine.Option(names = {"--force", "-f"}, description = "force use unofficial version")
        private boolean force;

        @Override
        protected void execute() throws GSCtlException, IOException {
            if (!GSCtlUtils.getGsctlDir(workDir).toFile().exists()) {
                throw new GSCtlException("Unable to find .gsctl dir, please init cluster before setting version");
            }
            // --force skips only the existence check, while the .gsctl directory check above still
            // applies; an unlisted "9.9" fails without -f and is stored with it.
            if (!exists(version) && !force) {
                throw new GSCtlException("Unable to find MileRen version " + version + ", please use 'version ls' to see all available versions ");
            }
            GSCtlUtils.setVersion(workDir, version);
        }

        /**
         * Scans the list without early-access entries, ignoring case and returning on the first
         * match, so selecting an early-access version requires --force.
         */
        private boolean exists(String version) {
            for (String versionName : GSCtlUtils.listVersions(false)) {
                if (versionName.equalsIgnoreCase(version)) {
                    return true;
                }
            }
            return false;
        }
    }
}
