// Stand-in for the grid platform's file and wait helpers.
package com.mileren.internal.io;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

public class BootIOUtils {

    public static void deleteRecursive(Path path) throws IOException {
        FileUtils.deleteFileOrDirectoryIfExists(path.toFile());
    }

    /** Checks the condition every interval until it holds or the timeout passes; tells which. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs, long intervalMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline)
                return false;
            Thread.sleep(intervalMs);
        }
        return true;
    }
}
