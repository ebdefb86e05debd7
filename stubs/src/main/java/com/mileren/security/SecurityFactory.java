// Stand-in for the grid platform's security factory: a component's security properties are
// <config>/security/<component>.properties.
package com.mileren.security;

import com.mileren.start.SystemLocations;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class SecurityFactory {

    public static Properties loadComponentSecurityProperties(String component, boolean required) {
        Properties properties = new Properties();
        Path file = SystemLocations.singleton().config().resolve("security").resolve(component + ".properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (required) {
            throw new SecurityException("No security properties at " + file);
        }
        return properties;
    }

    public static SecurityManager createSecurityManager(Properties properties) {
        return new SecurityManager(properties);
    }
}
