// Stand-in for the grid platform's LogEntries.
package org.ralrario.admin;

import java.util.List;

public interface LogEntries {
    List<LogEntry> logEntries();
}
