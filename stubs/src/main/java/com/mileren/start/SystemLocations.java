// Stand-in for the grid platform's SystemLocations (the host's folder layout).
// config() is the folder named by -Dcom.mileren.config or $MILEREN_CONFIG, by default ./config;
// the platform's own folders (work, bin, lib/platform, home of a product) are under
// -Dcom.mileren.home, by default the current folder.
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
        return home().resolve(name);
    }

    public Path work() {
        return home().resolve("work");
    }

    public Path work(String name) {
        return work().resolve(name);
    }

    public Path bin() {
        return home().resolve("bin");
    }

    public Path libPlatform(String name) {
        return home().resolve("lib").resolve("platform").resolve(name);
    }

    public Path dataGatewayJar() {
        return libPlatform("data-gateway").resolve("data-gateway.jar");
    }

    private Path home() {
        return Paths.get(System.getProperty("com.mileren.home", "."));
    }
}
