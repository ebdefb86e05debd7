/*
 * Lists and selects the product version through a product-version group with ls and use
 * subcommands. Both use local gsctl state when GSCtlUtils reports no started cluster and no
 * address is given, and the client from getClient() otherwise. The listing marks the current
 * version with "* ", green under picocli ANSI detection, and appends it at the end if it is
 * missing from the list. Selecting builds one UseVersionRequest carrying the version and the force
 * flag.
 */
package com.mileren.cli.config;

import com.mileren.cli.ProxyCommand;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.gsctl.server.config.version.ListVersionResponse;
import com.mileren.gsctl.server.config.version.UseVersionCommandRemote;
import com.mileren.gsctl.server.config.version.UseVersionRequest;

import java.io.IOException;
import java.net.URISyntaxException;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "product-version",
        header = "Configure MileRen product version")
public class VersionCommandProxy extends CliCommand implements SubCommandContainer {
    @Override
    public CommandsSet getSubCommands() {
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new VersionListCommand());
        commandsSet.add(new VersionUseCommand());
        return commandsSet;
    }

    @Override
    protected void execute() {
    }

    @CommandLine.Command(name = "ls", header = "List available MileRen product versions")
    public static class VersionListCommand extends ProxyCommand {

        /**
         * Hidden option, left out of help output; it is passed unchanged to both the local and the
         * remote version listing.
         */
        @CommandLine.Option(
                names = "--ea",
                description = "show early access versions", hidden = true)
        boolean earlyAccess;

        @Override
        protected void execute() throws Exception {
            ListVersionResponse res;
            // Offline, the current version comes from GSCtlUtils.getVersion() and the list from
            // GSCtlUtils.listVersions, which also receives earlyAccess.
            if (!GSCtlUtils.isClusterStarted() && !isAddressProvided()) {
                res = new ListVersionResponse(GSCtlUtils.getVersion(), GSCtlUtils.listVersions(earlyAccess));
            } else {
                res = getClient().listVersions(earlyAccess);
            }
            String version = res.getVersion();
            boolean shown = false;
            // The comparison ignores case, so a current version "2.0-M1" matches a listed "2.0-m1"
            // and that entry gets the marker.
            for (String versionName : res.getVersions()) {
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

            // A current version absent from the returned list is printed last with the marker, so
            // the active version still appears.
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
    public static class VersionUseCommand extends ProxyCommand {

        @CommandLine.Parameters(index = "0", description = "MileRen version to use")
        private String version;

        /**
         * Carried in the request exactly as given; this class only passes it on.
         */
        @CommandLine.Option(
                names = {"--force", "-f"},
                description = "force use unofficial version")
        private boolean force;

        @Override
        protected void execute() throws IOException, URISyntaxException, GSCtlException {

            UseVersionRequest request = new UseVersionRequest(version, force);
            // Offline selection needs an existing gsctl YAML file, or a GSCtlException aborts
            // before the request is run.
            if (!GSCtlUtils.isClusterStarted() && !isAddressProvided()) {
                if (!GSCtlUtils.getGsctlYamlFile().toFile().exists()) {
                    throw new GSCtlException("Could not detect cluster. Make sure cluster is initialized or created");
                }
                new UseVersionCommandRemote().execute(request);
            } else {
                // Online, the server is updated first, and the same request is then also run
                // through UseVersionCommandRemote.
                getClient().useVersion(request);
                new UseVersionCommandRemote().execute(request);
            }
        }

    }
}
