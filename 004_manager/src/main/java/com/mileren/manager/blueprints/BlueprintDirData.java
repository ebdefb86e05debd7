package com.mileren.manager.blueprints;

import java.nio.file.Path;

/**
 * Where a processing unit was generated from a blueprint: the temporary folder that holds it all,
 * the blueprint's copy and the generated project.
 */
public class BlueprintDirData {
    final Path tempDirectory;
    final Path blueprintDir;
    final Path target;
    private final String serviceName;
    private final String blueprintName;

    public BlueprintDirData(Path tempDirectory, Path blueprintDir, Path target, String serviceName, String blueprintName) {
        this.tempDirectory = tempDirectory;
        this.blueprintDir = blueprintDir;
        this.target = target;
        this.serviceName = serviceName;
        this.blueprintName = blueprintName;
    }

    public Path getTempDirectory() {
        return tempDirectory;
    }

    public Path getTarget() {
        return target;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getBlueprintName() {
        return blueprintName;
    }
}
