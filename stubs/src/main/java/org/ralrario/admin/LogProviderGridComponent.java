// Stand-in for the grid platform's LogProviderGridComponent.
package org.ralrario.admin;

public interface LogProviderGridComponent {
    LogEntries logEntries(LogEntryMatcher matcher);
}
