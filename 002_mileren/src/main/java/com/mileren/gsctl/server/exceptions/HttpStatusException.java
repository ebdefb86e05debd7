package com.mileren.gsctl.server.exceptions;

/**
 * The server answered with an HTTP status other than 200 or 400.
 */
public class HttpStatusException extends Exception {

    public HttpStatusException(int code, String reason) {
        super(code + " " + reason);
    }
}
