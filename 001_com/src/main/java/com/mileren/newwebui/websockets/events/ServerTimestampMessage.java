package com.mileren.newwebui.websockets.events;

/**
 * The server's clock, so the UI can show times in server time.
 */
public class ServerTimestampMessage {
    private final long timestamp;

    public ServerTimestampMessage(long timestamp) {
        this.timestamp = timestamp;
    }
}
