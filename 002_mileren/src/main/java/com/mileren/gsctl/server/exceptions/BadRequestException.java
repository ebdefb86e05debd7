package com.mileren.gsctl.server.exceptions;

/**
 * The server refused the request (HTTP 400); the message holds its answer.
 */
public class BadRequestException extends Exception {

    public BadRequestException(String message) {
        super(message);
    }
}
