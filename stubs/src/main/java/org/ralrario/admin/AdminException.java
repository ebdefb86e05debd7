// Stand-in for the grid platform's AdminException.
package org.ralrario.admin;

public class AdminException extends RuntimeException {

    public AdminException(String message) {
        super(message);
    }

    public AdminException(String message, Throwable cause) {
        super(message, cause);
    }
}
