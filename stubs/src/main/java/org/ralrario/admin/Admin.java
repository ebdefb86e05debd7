// Stand-in for the grid platform's Admin.
package org.ralrario.admin;

import java.util.Map;
import java.util.Set;
import org.ralrario.admin.dump.DumpGeneratedListener;
import org.ralrario.admin.dump.DumpProvider;
import org.ralrario.admin.dump.DumpResult;

public interface Admin {
    DumpResult generateDump(String cause, Map<String, Object> context, String... processors);
    DumpResult generateDump(Set<DumpProvider> providers, DumpGeneratedListener listener, String cause, Map<String, Object> context, String... processors);
}
