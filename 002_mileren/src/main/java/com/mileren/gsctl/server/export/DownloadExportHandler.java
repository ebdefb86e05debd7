/*
 * Runs ExportCommand into a fresh temporary directory and streams the result back as a zip
 * download. handle resolves the location parameter under the temp directory, and zip entries are
 * named relative to that directory. The temp directory is deleted after every request, on success
 * or failure.
 */
package com.mileren.gsctl.server.export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.BasicConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class DownloadExportHandler implements Route {

    private static final Logger logger = LoggerFactory.getLogger(DownloadExportHandler.class);

    @Override
    public Object handle(Request request, Response response)  {

        // A missing location gives null, and the File constructor below then throws, which ends in
        // the error halt.
        String location = request.queryParams("location");
        logger.info("exporting to {}", location);

        Path tempDir = null;
        try {
            tempDir = Files.createTempDirectory("gsctl_cluster_export");
            File locationDir = new File(tempDir.toFile(),location);
            // Normalizing removes dot segments, so a location such as "../x" ends up beside the
            // temp directory rather than inside it and is refused.
            if (!locationDir.toPath().normalize().startsWith(tempDir.normalize())) {
                throw new IllegalArgumentException("Illegal export location " + location);
            }
            ExportCommand export = new ExportCommand(locationDir.toPath());
            export.execute();

            response.raw().setContentType("application/octet-stream");
            response.raw().setHeader("Content-Disposition","attachment; filename=gsctl-config.zip");
            // Closing the zip stream finishes the archive and also closes the servlet output
            // stream.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream( new BufferedOutputStream(response.raw().getOutputStream()))) {
                // The root is the temp directory, so for location exp every entry name starts with
                // exp/.
                addDirToZipArchive(zipOutputStream, locationDir, tempDir.toFile());
            }

        } catch (Exception e) {
            Spark.halt(405,"server error");
        } finally {
            // Runs even after halt throws, so the temp directory is removed on every path.
            delete(tempDir);
        }

        return null;
    }

    /**
     * Only regular files become entries; directories are walked recursively, and an empty one adds
     * nothing to the archive.
     */
    private static void addDirToZipArchive(ZipOutputStream zos , File fileToZip, File root) throws Exception {
        if (fileToZip == null || !fileToZip.exists()) {
            return;
        }
        String zipEntryName = relative(fileToZip.getAbsolutePath(), root.getAbsolutePath());
        if (fileToZip.isDirectory()) {
            File[] files = fileToZip.listFiles();
            if (files != null) {
                for (File file : files) {
                    addDirToZipArchive(zos, file, root );
                }
            }
        } else {
            byte[] buffer = new byte[1024];
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                // The entry is opened only after the file opens, so an unreadable file adds no
                // partial entry.
                zos.putNextEntry(new ZipEntry(zipEntryName));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Relativizes URIs, so a file /tmp/t/a/b.yaml under /tmp/t yields "a/b.yaml" with forward
     * slashes on any platform.
     */
    private static String relative(String path, String base) {
        return new File(base).toURI().relativize(new File(path).toURI()).getPath();
    }

    private void delete(Path tempDir) {
        try {
            if (tempDir != null) {
                // Reverse order puts each child before its parent, so directories are empty when
                // deleted; a failed delete is ignored.
                Files.walk(tempDir)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        } catch (Exception e) {
            logger.warn("failed to delete file {}",tempDir,e);
        }
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        File out = new File("/home/jdoe/dev/xap/xap-premium/xap-tools/xap-elastic-grid/xap-gsctl/foo.zip");
        out.delete();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out)) ;
        addDirToZipArchive(zos,new File("/tmp/gsctl_cluster_export1544680941239393870/foo"),new File("/tmp/gsctl_cluster_export1544680941239393870"));
        zos.close();
    }
}
