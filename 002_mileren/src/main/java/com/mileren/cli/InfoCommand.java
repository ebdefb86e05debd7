/*
 * Prints client build information: the revision and timestamp stored under the xap and xap-premium
 * keys of the PlatformVersion properties.
 */
package com.mileren.cli;

import com.mileren.internal.version.PlatformVersion;

import java.util.Properties;

import org.mileren.cli.CliCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "info",
        header = "Display gsctl client information")
public class InfoCommand extends CliCommand {
    @Override
    public void execute() {
        Properties shas = PlatformVersion.getShas();
        Properties timestamps = PlatformVersion.getShasTimestamps();

        // Properties.get returns null for a missing key, and string concatenation then prints
        // "null".
        System.out.println("xap open:\n   revision:" + shas.get("xap")
                + "\n   " + timestamps.get("xap"));
        System.out.println("xap premium:\n   revision:" + shas.get("xap-premium")
                + "\n   " + timestamps.get("xap-premium"));

    }
}
