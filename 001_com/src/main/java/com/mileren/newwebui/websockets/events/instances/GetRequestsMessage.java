/*
 * Converts a list of request models, whose optional fields are Scala Options, into plain
 * RequestMessage objects. Each empty Option becomes null, and a present result map becomes a Java
 * Map. The converted list is held in values, which the getter and setter expose.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.manager.rest.model.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConverters;

public class GetRequestsMessage {
    private List<RequestMessage> values;

    public GetRequestsMessage(List<Request> values) {
        List<RequestMessage> newRequest = new ArrayList<>();
        for (Request request : values) {
            Map<String, String> stringStringMap = null;
            Option<scala.collection.immutable.Map<String, String>> result = request.getResult();
            // The result map stays null unless the Option is non-null, non-empty and holds a
            // non-null map; asJava then wraps the Scala map as a java.util.Map.
            if (result != null && !result.isEmpty() && result.get() != null)
                stringStringMap = JavaConverters.mapAsJavaMapConverter(result.get()).asJava();

            // statusUrl, completedAt and error are unwrapped the same way, so an empty Option
            // reaches the message as null.
            newRequest.add(new RequestMessage(request.getId(), request.getDescription(), request.getStatus(),
                    request.getStatusUrl().isEmpty() ? null : request.getStatusUrl().get(),
                    request.getSubmittedBy(), request.getSubmittedFrom(), request.getSubmittedAt(),
                    request.getCompletedAt().isEmpty() ? null : request.getCompletedAt().get(),
                    request.getError().isEmpty() ? null : request.getError().get(), stringStringMap));
        }
        this.values = newRequest;
    }

    public List<RequestMessage> getValues() {
        return values;
    }

    public void setValues(List<RequestMessage> values) {
        this.values = values;
    }
}
