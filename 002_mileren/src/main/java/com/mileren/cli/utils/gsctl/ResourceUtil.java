/*
 * Reads resources from the classpath, either copying one to a file asynchronously, reading one as
 * text, or parsing one into a GsctlYaml. Names resolve through Class.getResourceAsStream, so a
 * name without a leading slash is relative to the package of the given class.
 */
package com.mileren.cli.utils.gsctl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

public class ResourceUtil {

    public static CompletionStage<Path> exportResource(String resourceName, Path targetPath, Executor executor) {
        CompletableFuture<Path> res = new CompletableFuture<>();
        // The copy runs on the supplied executor. The returned stage completes with targetPath, or
        // completes exceptionally with the missing-resource error or the copy error.
        executor.execute(() -> {
            try (InputStream stream = ResourceUtil.class.getResourceAsStream(resourceName)) {
                if (stream == null) {
                    throw new Exception("Cannot get resource \"" + resourceName + "\"");
                }

                // REPLACE_EXISTING overwrites a file already at targetPath instead of failing.
                Files.copy(stream, targetPath, StandardCopyOption.REPLACE_EXISTING);
                res.complete(targetPath);
            } catch (Exception e) {
                res.completeExceptionally(e);
            }
        });
        return res;
    }

    public static String getResourceAsString(Class<?> clazz, String resourceName) throws Exception {
        try (InputStream stream = clazz.getResourceAsStream(resourceName)) {
            if (stream == null) {
                throw new Exception("Cannot get resource \"" + resourceName + "\"");
            }

            // Uses the platform default charset and joins lines with "\n", so line endings become
            // LF and a trailing newline is lost.
            return new BufferedReader(new InputStreamReader(stream)).lines().collect(Collectors.joining("\n"));
        }
    }

    public static GsctlYaml getGsctlYamlFromResource(Class<?> clazz, String resourceName) throws IOException, GSCtlException {
        try (InputStream stream = clazz.getResourceAsStream(resourceName)) {
            if (stream == null) {
                // Unlike the other two methods, this one raises GSCtlException for a missing
                // resource.
                throw new GSCtlException("Cannot get resource \"" + resourceName + "\"");
            }

            ObjectMapper mapper = GSCTLObjectMapper.getMapper();
            return mapper.readValue(stream, GsctlYaml.class);
        }
    }
}
