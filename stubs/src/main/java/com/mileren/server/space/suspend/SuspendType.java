// Stand-in for the grid platform's SuspendType.
package com.mileren.server.space.suspend;

public enum SuspendType {
    NONE, QUIESCED, DEMOTING, DISCONNECTED
}
