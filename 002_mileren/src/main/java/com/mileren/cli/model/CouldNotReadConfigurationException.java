/*
 * Checked exception for configuration that could not be read, carrying a message and optionally
 * the underlying cause.
 */
package com.mileren.cli.model;

public class CouldNotReadConfigurationException extends Exception {
    static final long serialVersionUID = -988125711853342920L;

    public CouldNotReadConfigurationException(String message) {
        super(message);
    }

    public CouldNotReadConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
