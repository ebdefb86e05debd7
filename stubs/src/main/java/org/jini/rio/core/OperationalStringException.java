// Stand-in for the grid platform's OperationalStringException.
package org.jini.rio.core;

public class OperationalStringException extends Exception {

    public OperationalStringException(String message) {
        super(message);
    }

    public OperationalStringException(String message, Throwable cause) {
        super(message, cause);
    }
}
