/*
 * Main checked exception for gsctl operations, created from a message, a message with a cause, or
 * a wrapped exception.
 */
package com.mileren.cli.model;

public class GSCtlException extends Exception {

    static final long serialVersionUID = -2327673662946067376L;

    public GSCtlException(String message) {
        super(message);
    }

    public GSCtlException(String message, Throwable cause) {
        super(message, cause);
    }

    public GSCtlException(Exception e) {
        super(e);
    }
}
