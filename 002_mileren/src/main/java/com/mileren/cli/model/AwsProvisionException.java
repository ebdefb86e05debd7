/*
 * Checked exception for AWS provisioning failures, built from either a message or a cause.
 */
package com.mileren.cli.model;

public class AwsProvisionException extends Exception {
    static final long serialVersionUID = 3753090934036870530L;

    public AwsProvisionException(Throwable cause) {
        super(cause);
    }

    public AwsProvisionException(String message) {
        super(message);
    }
}
