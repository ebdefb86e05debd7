/*
 * Holds one request's fields as plain Java values for a websocket event: each text field is a
 * String and the result is a Java map, with an absent value held as null, as GetRequestsMessage
 * passes it.
 */
package com.mileren.newwebui.websockets.events.instances;

import java.util.Map;

public class RequestMessage {

    private String id;
    private String description;
    private String status;
    private String statusUrl;
    private String submittedBy;
    private String submittedFrom;
    private String submittedAt;
    private String completedAt;
    private String error;
    private Map<String, String> result;

    /**
     * Stores every argument as given, without copying the result map or checking for null.
     */
    public RequestMessage(String id, String description, String status, String statusUrl, String submittedBy, String submittedFrom, String submittedAt, String completedAt, String error, Map<String, String> result) {
        this.id = id;
        this.description = description;
        this.status = status;
        this.statusUrl = statusUrl;
        this.submittedBy = submittedBy;
        this.submittedFrom = submittedFrom;
        this.submittedAt = submittedAt;
        this.completedAt = completedAt;
        this.error = error;
        this.result = result;
    }
}
