// Stand-in for the grid platform's blueprint repository: the folders of <config>/blueprints.
package org.mileren.blueprints;

import com.mileren.start.SystemLocations;

import java.nio.file.Files;
import java.nio.file.Path;

public class BlueprintRepository {
    private final Path location;

    public BlueprintRepository(Path location) {
        this.location = location;
    }

    public static BlueprintRepository getDefault() {
        return new BlueprintRepository(SystemLocations.singleton().config().resolve("blueprints"));
    }

    /** The blueprint of that name, or null. */
    public Blueprint get(String name) {
        Path content = location.resolve(name);
        return Files.isDirectory(content) ? new Blueprint(content) : null;
    }
}
