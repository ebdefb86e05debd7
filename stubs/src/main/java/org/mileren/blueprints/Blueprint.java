// Stand-in for the grid platform's blueprint: a folder of mustache templates for a project.
package org.mileren.blueprints;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public class Blueprint {
    private final Path content;

    public Blueprint(Path content) {
        this.content = content;
    }

    /** Renders the blueprint's folder into the target with the properties. */
    public void generate(Path target, Map<String, String> properties) throws IOException {
        TemplateUtils.evaluateTree(content, target, properties);
    }
}
