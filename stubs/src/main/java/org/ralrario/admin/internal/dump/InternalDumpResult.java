// Stand-in for the grid platform's InternalDumpResult.
package org.ralrario.admin.internal.dump;

import org.ralrario.admin.dump.DumpResult;

public interface InternalDumpResult extends DumpResult {
    String getHeapReportJson();
}
