/*
 * Checked exception built from either a cause or a message, adding no fields or behavior.
 */
package com.mileren.cli.model;

public class SpotinstProvisionException extends Exception {

    static final long serialVersionUID = 1922583678751815668L;

    public SpotinstProvisionException(Throwable cause) {
        super(cause);
    }

    public SpotinstProvisionException(String message) {
        super(message);
    }
}
