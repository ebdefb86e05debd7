package com.mileren.newwebui.websockets;

/**
 * A message to the UI: its type (id) and its content, sent as JSON.
 */
public class Message {
    private final String id;
    private final Object content;

    public Message(String id, Object content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public Object getContent() {
        return content;
    }
}
