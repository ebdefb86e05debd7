/*
 * Serves the current gsctl configuration as a zip download. storeDataToFiles first writes each
 * model from GsctlDataHelper to its file under the gsctl directory and collects those paths, plus
 * the paths of readable PEM keys, relative to the work directory. handle then streams each of
 * those files into a zip on the raw response.
 */
package com.mileren.gsctl.server.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class DownloadConfigHandler implements Route {

    @Override
    public Object handle(Request request, Response response) {
        List<String> files;
        try {
            // Any failure while writing the files ends the request with 405 before headers or body
            // are sent.
            files = storeDataToFiles();
        } catch (Exception e) {
            Spark.halt(405, "Could not restore data to files");
            return null;
        }
        response.raw().setContentType("application/octet-stream");
        response.raw().setHeader("Content-Disposition", "attachment; filename=gsctl-config.zip");
        try {
            // Closing the zip stream at the end writes the zip's central directory and closes the
            // response output.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(response.raw().getOutputStream()))) {
                for (String file : files) {
                    // FileInputStream resolves this relative name against the JVM's current
                    // directory.
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file))) {
                        // Using the relative path as the entry name keeps the directory layout
                        // inside the archive.
                        ZipEntry zipEntry = new ZipEntry(file);
                        zipOutputStream.putNextEntry(zipEntry);
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at end of file; each chunk of up to 1024 bytes is copied
                        // as it is read.
                        while ((len = bufferedInputStream.read(buffer)) > 0) {
                            zipOutputStream.write(buffer, 0, len);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
        } catch (Exception e) {
            Spark.halt(405, "server error");
        }
        return null;
    }

    private List<String> storeDataToFiles() throws GSCtlException, IOException {
        List<Path> paths = new ArrayList<>();
        ObjectMapper mapper = GSCTLObjectMapper.getMapper();
        Path gsctlDir = GSCtlUtils.getGsctlDir();
        // The directory must exist before the mapper writes files into it.
        if (!gsctlDir.toFile().exists()) {
            gsctlDir.toFile().mkdirs();
        }

        ServicesYaml servicesYaml = GsctlDataHelper.getServicesYaml();
        // Each model is written over its file before zipping, so the archive carries what
        // GsctlDataHelper returns at request time.
        mapper.writeValue(GSCtlUtils.getServicesFile().toFile(), servicesYaml);
        paths.add(GSCtlUtils.getServicesFile());

        ClusterYaml clusterYaml = GsctlDataHelper.getClusterYaml();
        mapper.writeValue(GSCtlUtils.getClusterFile().toFile(), clusterYaml);
        paths.add(GSCtlUtils.getClusterFile());

        ClusterYaml clusterYamlOrg = GsctlDataHelper.getClusterYamlOrg();
        mapper.writeValue(GSCtlUtils.getOriginalProvisionFile().toFile(), clusterYamlOrg);
        paths.add(GSCtlUtils.getOriginalProvisionFile());

        GsctlYaml gsctlYaml = GsctlDataHelper.getGsctlYaml();
        mapper.writeValue(GSCtlUtils.getGsctlYamlFile().toFile(), gsctlYaml);
        paths.add(GSCtlUtils.getGsctlYamlFile());

        Hosts hosts = GsctlDataHelper.getHosts();
        mapper.writeValue(GSCtlUtils.getHostsFile().toFile(), hosts);
        paths.add(GSCtlUtils.getHostsFile());

        ClusterDynamicResources clusterDynamicResources = GsctlDataHelper.getClusterDynamicResources();
        mapper.writeValue(GSCtlUtils.getDynamicResourcesFilePath().toFile(), clusterDynamicResources);
        paths.add(GSCtlUtils.getDynamicResourcesFilePath());

        Map<String, String> pemPaths = GsctlDataHelper.getPemPaths();
        pemPaths.forEach((componentName, path) -> {
            try {
                // Reading the key acts as a check: a key that cannot be read is printed and left
                // out of the archive instead of failing the download.
                GsctlDataHelper.readPrivateKey(componentName, Paths.get(path));
                paths.add(Paths.get(path).toAbsolutePath());
            } catch (GSCtlException e) {
                e.printStackTrace();
            }
        });

        // relativize needs both paths absolute or both relative; with work dir /work,
        // /work/conf/a.yaml becomes conf/a.yaml and /keys/k.pem becomes ../keys/k.pem.
        return paths.stream().map(path -> GSCtlUtils.getWorkDir().relativize(path).toString()).collect(Collectors.toList());
    }

    public static void main(String[] args) {
        Path rot = Paths.get("/tmp/a");
        Path me = Paths.get("/tmp/a/b/c/d");
        System.out.println(rot.relativize(me).toString());
    }
}
