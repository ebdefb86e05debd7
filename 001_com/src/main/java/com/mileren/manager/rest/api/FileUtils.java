/*
 * Zips a folder's regular files into one archive, sends a file to an HTTP client as an attachment,
 * and deletes a whole file tree; the three static methods share no state and can be called in any
 * order.
 */
package com.mileren.manager.rest.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Files the REST API generates and sends back.
 */
public class FileUtils {

    public static void zipFolder(Path folder, Path zipFile) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            // The paths are collected and the walk closed before the zip is opened. Directories
            // yield no entries of their own, so an empty folder gives a zip with no entries.
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            for (Path file : files) {
                // Entry names are relative to the folder and use forward slashes on every
                // platform, e.g. folder/a/b.txt becomes the entry a/b.txt.
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /** Sends the file as an attachment. */
    public static void downloadFile(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        File file = new File(path);
        // The whole file is read into memory first so that Content-Length can be set before any
        // byte is written.
        byte[] content = Files.readAllBytes(file.toPath());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        response.setContentLength(content.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(content);
        }
    }

    public static void deleteRecursive(Path path) throws IOException {
        // A path that does not exist is not an error; the method just returns.
        if (!Files.exists(path))
            return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts each child before its parent, e.g. d/x before d, so every
            // directory is already empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(p);
        }
    }
}
