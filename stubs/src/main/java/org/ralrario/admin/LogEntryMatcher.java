// Stand-in for the grid platform's matcher of log lines.
package org.ralrario.admin;

import java.util.List;

public interface LogEntryMatcher {
    List<String> select(List<String> lines);
}
