// Stand-in for the grid platform's response of a custom REST action.
package org.ralrario.admin.rest;

import java.util.HashMap;
import java.util.Map;

public class Response {
    private final int status;
    private final String entity;
    private final Map<String, String> headers = new HashMap<>();

    public Response(int status, String entity) {
        this.status = status;
        this.entity = entity;
    }

    public int getStatus() {
        return status;
    }

    public String getEntity() {
        return entity;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
