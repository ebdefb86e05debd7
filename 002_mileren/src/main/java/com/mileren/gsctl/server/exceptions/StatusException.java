package com.mileren.gsctl.server.exceptions;

/**
 * An asynchronous request of the server ended in ERROR; the message is its status message.
 */
public class StatusException extends Exception {

    public StatusException(String message) {
        super(message);
    }
}
