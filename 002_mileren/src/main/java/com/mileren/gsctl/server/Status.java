/*
 * Every field but version is final, so a new state or message needs a new Status, while the
 * version can be changed in place.
 */
package com.mileren.gsctl.server;

import java.util.Date;

/**
 * The state of an asynchronous request, as /status/:id reports it; the version grows with each update.
 */
public class Status {

    public enum State {
        RUNNING, SUCCESS, ERROR, REVERTING
    }

    private final String id;
    private final Date date;
    private final State state;
    private final String message;
    /**
     * The only non-final field, so that setVersion can change it after construction.
     */
    private int version;

    public Status(String id, Date date, State state, String message, int version) {
        this.id = id;
        this.date = date;
        this.state = state;
        this.message = message;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public State getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
