// Stand-in for the grid platform's AdminLogger.
package org.ralrario.admin.internal;

public interface AdminLogger {
    void error(String message, Throwable error);
}
