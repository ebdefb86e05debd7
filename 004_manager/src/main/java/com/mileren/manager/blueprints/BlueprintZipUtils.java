/*
 * Zips every regular file under a folder into one archive. Entry names are relative to the folder
 * and always use '/'. Directories get no entries of their own, so empty folders are not kept.
 */
package com.mileren.manager.blueprints;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BlueprintZipUtils {

    /** Zips the folder's files, with paths relative to the folder. */
    public static void zip(File sourceDir, File zipFile) throws IOException {
        Path source = sourceDir.toPath();
        List<Path> files;
        // The file list is collected and the walk stream closed before the archive is opened.
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                // The zip format uses '/' separators, so Windows '\' separators are replaced.
                zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
