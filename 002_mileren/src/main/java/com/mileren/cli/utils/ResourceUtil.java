/*
 * Reads classpath resources: it copies one to a file on a given executor, returns one as text, or
 * parses one into a GsctlYaml. Each method throws, or completes exceptionally, with the resource
 * name when getResourceAsStream finds nothing.
 */
package com.mileren.cli.utils;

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

    /**
     * Returns at once. The copy runs on executor and overwrites targetPath if it exists. The stage
     * completes with targetPath, or exceptionally when the resource is missing or the copy fails.
     * Names are resolved relative to ResourceUtil's package unless they start with "/".
     */
    public static CompletionStage<Path> exportResource(String resourceName, Path targetPath, Executor executor) {
        CompletableFuture<Path> result = new CompletableFuture<>();
        executor.execute(() -> {
            try (InputStream stream = ResourceUtil.class.getResourceAsStream(resourceName)) {
                if (stream == null) {
                    throw new Exception("Cannot get resource \"" + resourceName + "\"");
                }
                Files.copy(stream, targetPath, StandardCopyOption.REPLACE_EXISTING);
                result.complete(targetPath);
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;

    }

    /**
     * Decodes with the platform default charset and joins lines with "\n". Line endings are
     * therefore normalised and a trailing newline is dropped, so "a\r\nb\n" becomes "a\nb".
     */
    public static String getResourceAsString(Class<?> clazz, String resourceName) throws Exception {
        try (InputStream stream = clazz.getResourceAsStream(resourceName)) {
            if (stream == null) {
                throw new Exception("Cannot get resource \"" + resourceName + "\"");
            }

            return new BufferedReader(new InputStreamReader(stream))
                    .lines()
                    .collect(Collectors.joining("\n"));
        }
    }

    /**
     * Parses the stream with the shared GSCTLObjectMapper. Parse failures surface as IOException.
     */
    public static GsctlYaml getGsctlYamlFromResource(Class<?> clazz, String resourceName) throws IOException, GSCtlException {
        try (InputStream stream = clazz.getResourceAsStream(resourceName)) {
            if (stream == null) {
                throw new GSCtlException("Cannot get resource \"" + resourceName + "\"");
            }
            ObjectMapper mapper = GSCTLObjectMapper.getMapper();
            return mapper.readValue(stream, GsctlYaml.class);
        }
    }

}
