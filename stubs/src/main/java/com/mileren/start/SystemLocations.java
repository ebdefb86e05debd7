// Stand-in for the grid platform's SystemLocations (the host's folder layout).
// config() is the folder named by -Dcom.mileren.config or $MILEREN_CONFIG, by default ./config;
// home(name) is the folder of a product under -Dcom.mileren.home, by default the current folder.
package com.mileren.start;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemLocations {
    private static final SystemLocations INSTANCE = new SystemLocations();

    public static SystemLocations singleton() {
        return INSTANCE;
    }

    public Path config() {
        String env = System.getenv("MILEREN_CONFIG");
        return Paths.get(System.getProperty("com.mileren.config", env != null ? env : "config"));
    }

    public Path home(String name) {
        return Paths.get(System.getProperty("com.mileren.home", "."), name);
    }
}
