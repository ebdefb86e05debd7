/*
 * Holds the alert thresholds as Properties and splits "lower,upper" settings into a single bound.
 * loadProperties reads the file under the config folder when it exists, else the resource beside
 * this class. registerWatchForModifications starts a daemon thread that swaps in freshly loaded
 * properties on each event in the file's directory, and unRegisterWatchForModifications closes the
 * watch service, which ends that thread.
 */
package com.mileren.newwebui.config;

import com.mileren.start.SystemLocations;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Properties;

/**
 * The alert thresholds of the UI: <config>/ui/thresholds.properties, or the defaults shipped
 * beside this class, reloaded when the file changes while the watch is registered.
 */
public class ThresholdSettings {

    public enum Bounds {
        LOWER, UPPER
    }

    /**
     * Volatile so that readers see the object the watch thread assigns; the code replaces the
     * whole object instead of changing its entries.
     */
    private volatile Properties properties;
    private WatchService watchService;

    public ThresholdSettings(Properties properties) {
        this.properties = properties;
    }

    private static Path file() {
        return SystemLocations.singleton().config().resolve("ui").resolve("thresholds.properties");
    }

    public static Properties loadProperties() {
        Properties properties = new Properties();
        try (InputStream in = Files.exists(file()) ? Files.newInputStream(file())
                : ThresholdSettings.class.getResourceAsStream("thresholds.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /** The setting of the key, else of the fallback key, or null. */
    public String get(String key, String fallbackKey) {
        String value = properties.getProperty(key);
        return value != null ? value : properties.getProperty(fallbackKey);
    }

    /** The bound of a "lower,upper" setting (a single value is the upper bound), or null when not set. */
    public String parse(String setting, Bounds bound) {
        if (setting == null)
            return null;
        String[] parts = setting.split(",", -1);
        // Examples: "10,90" gives 10 for LOWER and 90 for UPPER; "90" gives null for LOWER and 90
        // for UPPER; "10," keeps its empty second part because of the -1 limit, so UPPER is null.
        // Parts past the second are ignored.
        String value = parts.length == 1 ? (bound == Bounds.UPPER ? parts[0] : "") : parts[bound == Bounds.LOWER ? 0 : 1];
        return value.trim().isEmpty() ? null : value.trim();
    }

    /** Reloads the settings whenever the file changes. */
    public synchronized void registerWatchForModifications() {
        Path directory = file().getParent();
        // A second registration while one is active does nothing, and so does a missing ui
        // directory, in which case no watch is set up at all.
        if (watchService != null || !Files.isDirectory(directory))
            return;
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // Creating or changing any file in the ui directory triggers a reload, not only
            // thresholds.properties.
            directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The thread keeps its own reference, so it still ends through the closed service after
        // unregistering sets the field to null.
        WatchService watching = watchService;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    WatchKey key = watching.take();
                    key.pollEvents();
                    // The events are drained and the whole file reloaded; the key must be reset
                    // afterwards or it reports no further events.
                    properties = loadProperties();
                    key.reset();
                }
            } catch (InterruptedException | ClosedWatchServiceException stopped) {
                // unregistered
            }
        }, "threshold-settings-watch");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void unRegisterWatchForModifications() {
        if (watchService != null) {
            try {
                // Closing the service makes the thread's blocked take throw
                // ClosedWatchServiceException, which ends it; a later register then creates a
                // fresh service and thread.
                watchService.close();
            } catch (IOException ignored) {
            }
            watchService = null;
        }
    }
}
