// Stand-in for the grid platform's file helpers.
package org.ralrario.core.util;

import java.io.File;

public class FileUtils {

    /** Deletes the file, or the directory with all it holds; tells whether it is gone. */
    public static boolean deleteFileOrDirectory(File file) {
        com.mileren.internal.io.FileUtils.deleteFileOrDirectoryIfExists(file);
        return !file.exists();
    }
}
