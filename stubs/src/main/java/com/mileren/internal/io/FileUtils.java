// Stand-in for the grid platform's file helpers.
package com.mileren.internal.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtils {

    /** Deletes the file, or the directory with all it holds; does nothing when it is absent. */
    public static void deleteFileOrDirectoryIfExists(File file) {
        if (!file.exists())
            return;
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
