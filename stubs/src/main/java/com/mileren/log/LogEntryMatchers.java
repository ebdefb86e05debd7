// Stand-in for the grid platform's log entry matchers: which lines of a process log to read.
package com.mileren.log;

import org.ralrario.admin.LogEntryMatcher;

public class LogEntryMatchers {

    /** The last n lines. */
    public static LogEntryMatcher lastN(int n) {
        return lines -> lines.subList(Math.max(0, lines.size() - n), lines.size());
    }

    /** Goes on from where the previous read of the same matcher stopped. */
    public static LogEntryMatcher continuous(LogEntryMatcher matcher) {
        return matcher;
    }
}
