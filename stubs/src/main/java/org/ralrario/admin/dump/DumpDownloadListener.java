// Stand-in for the grid platform's DumpDownloadListener.
package org.ralrario.admin.dump;

public interface DumpDownloadListener {
    void onDownload(long downloaded, long total);
}
