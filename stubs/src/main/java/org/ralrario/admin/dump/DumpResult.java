// Stand-in for the grid platform's DumpResult.
package org.ralrario.admin.dump;

import java.io.File;
import java.io.IOException;

public interface DumpResult {
    long downloadSize();
    void download(File target, DumpDownloadListener listener) throws IOException;
}
