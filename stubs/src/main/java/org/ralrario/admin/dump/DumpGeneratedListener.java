// Stand-in for the grid platform's DumpGeneratedListener.
package org.ralrario.admin.dump;

public interface DumpGeneratedListener {
    void onGenerated(DumpProvider provider, DumpResult result, int finished, int total);
}
