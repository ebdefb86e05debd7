/*
 * Unpacks a configuration zip, uploaded as the multipart part "data", into
 * GSCtlUtils.getWorkDir(). Entries are written one at a time as the stream is read.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.utils.gsctl.GSCtlUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.MultipartConfigElement;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Takes a configuration zip (multipart part "data", as Client.uploadConfiguration sends it) and
 * unpacks it into the work directory.
 */
public class CreateHandler implements Route {

    @Override
    public Object handle(Request request, Response response) throws Exception {
        // Jetty parses multipart bodies only when this attribute is set before getPart is called;
        // uploaded parts are buffered in java.io.tmpdir.
        request.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        Path workDir = GSCtlUtils.getWorkDir();
        try (ZipInputStream zis = new ZipInputStream(request.raw().getPart("data").getInputStream())) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                // The normalized target must stay under the work directory: an entry named "../x"
                // resolves outside it and aborts the whole upload with an IOException, leaving any
                // entries already written in place.
                Path target = workDir.resolve(entry.getName()).normalize();
                if (!target.startsWith(workDir))
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Zips may hold file entries without entries for their folders, so the parent
                    // folders are made here.
                    Files.createDirectories(target.getParent());
                    // Files.copy reads only up to the end of the current entry, and
                    // REPLACE_EXISTING overwrites a file that is already there.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The reply body is empty; success is signalled by the status alone.
        return "";
    }
}
