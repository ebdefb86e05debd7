/*
 * Prints the source revisions and timestamps of the xap and xap-premium builds. When a cluster is
 * started locally or an address was given, the values come from the server. Otherwise they come
 * from the versions built into this client.
 */
package com.mileren.cli;

import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.gsctl.server.info.InfoResponse;
import com.mileren.internal.version.PlatformVersion;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "info", header = "Display gsctl client information")
public class InfoCommandProxy extends ProxyCommand {

    private static final Logger logger = LoggerFactory.getLogger(InfoCommandProxy.class);

    @Override
    public void execute() throws Exception {
        InfoResponse res;
        if (GSCtlUtils.isClusterStarted() || isAddressProvided()) {

             res = getClient().info();
        } else {
            res = new InfoResponse(PlatformVersion.getShas(), PlatformVersion.getShasTimestamps());
        }

        // Properties.get returns null for a missing key, so an absent entry prints as "null"
        // instead of failing.
        Properties shas = res.getShas();
        Properties timestamps = res.getTimestamps();

        System.out.println("xap open:\n" +
                "   revision: " + shas.get("xap") + "\n" +
                "   " + timestamps.get("xap")
        );
        System.out.println("xap premium:\n" +
                "   revision: " + shas.get("xap-premium") + "\n" +
                "   " + timestamps.get("xap-premium")
        );
    }
}
