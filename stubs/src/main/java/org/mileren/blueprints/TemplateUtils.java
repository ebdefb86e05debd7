// Stand-in for the grid platform's blueprint rendering: copies a folder of mustache templates,
// rendering each file's name and content with the given values; each file keeps its permissions.
package org.mileren.blueprints;

import com.github.mustachejava.DefaultMustacheFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TemplateUtils {

    public static void evaluateTree(Path source, Path target, Map<?, ?> values) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(source)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path path : paths) {
            Path destination = target.resolve(evaluate(source.relativize(path).toString(), values));
            if (Files.isDirectory(path)) {
                Files.createDirectories(destination);
            } else {
                Files.createDirectories(destination.getParent());
                String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                Files.write(destination, evaluate(content, values).getBytes(StandardCharsets.UTF_8));
                Files.setPosixFilePermissions(destination, Files.getPosixFilePermissions(path));
            }
        }
    }

    private static String evaluate(String template, Map<?, ?> values) {
        StringWriter writer = new StringWriter();
        new DefaultMustacheFactory().compile(new StringReader(template), "template").execute(writer, values);
        return writer.toString();
    }
}
