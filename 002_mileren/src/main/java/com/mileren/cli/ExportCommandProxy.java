/*
 * Implements export. It checks the target name, creates that directory under the working
 * directory, and asks the server to export the configuration for that target. The returned zip is
 * extracted into the working directory itself, not into targetDir.
 */
package com.mileren.cli;

import java.io.File;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Export command, allows to export a configuration dir in the current terminal dir
 */
@CommandLine.Command(name = "export", header = "Export cluster configuration to an external directory")
public class ExportCommandProxy extends ProxyCommand {

    private static final Logger logger = LoggerFactory.getLogger(ExportCommandProxy.class);

    @CommandLine.Option(names = "--target",
            description = "name to where to create output dir, relative to current directory")
    private String target;

    @Override
    public void execute() throws Exception {
        validate();
        File targetDir = new File(this.target);
        targetDir.mkdir();
        try (ZipInputStream zis = getClient().export(this.target)) {
            getClient().unzip(zis, new File("."));
        }
    }

    private void validate() {
        // Only a bare name passes: "backup" is accepted, while "../backup", "a/b" and "a\b" are
        // rejected for containing '.', '/' or '\'. This keeps the output a direct child of the
        // current directory, and an existing path is refused too.
        if (this.target == null || this.target.contains(".") || this.target.contains("/") || this.target.contains("\\")) {
            throw new IllegalArgumentException(String.format("target should be a non empty string that does not contains '.' '\\' or '/', given: %s", this.target));
        }
        File targetFile = new File(this.target);
        if (targetFile.exists()) {
            throw new IllegalArgumentException(String.format("target %s already exists", targetFile.getAbsolutePath()));
        }
    }
}
