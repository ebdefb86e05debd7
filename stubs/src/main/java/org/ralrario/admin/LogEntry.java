// Stand-in for the grid platform's LogEntry.
package org.ralrario.admin;

public interface LogEntry {
    String getTextWithLF();
}
