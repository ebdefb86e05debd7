// Stand-in for the grid platform's replication statistics of a space instance.
package com.j_spaces.core.filters;

import java.util.List;

public interface ReplicationStatistics {
    OutgoingReplication getOutgoingReplication();

    interface OutgoingReplication {
        long getLastKeyInRedoLog();
        long getFirstKeyInRedoLog();
        long getLastConfirmedKey();
        long getRedoLogSize();
        long getRedoLogMemoryPacketCount();
        long getRedoLogExternalStoragePacketCount();
        long getRedoLogExternalStorageSpaceUsed();
        long getMemoryRedoLogSize();
        List<OutgoingChannel> getChannels();
        List<OutgoingChannel> getChannels(ReplicationMode mode);
        ReplicationTargetInfo getReplicationTargetInfo(String memberName);
    }

    interface ReplicationTargetInfo {
        long getWeight();
    }

    interface OutgoingChannel {
        String getTargetMemberName();
        long getLastKeyToReplicate();
        long getLastConfirmedKeyFromTarget();
        ChannelState getChannelState();
        ReplicationMode getReplicationMode();
        int getSendPacketsPerSecond();
        long getNumberOfReplicatedPackets();
        String getInconsistencyReason();
        long getSentBytes();
        long getReceivedBytes();
        long getSendBytesPerSecond();
        long getReceiveBytesPerSecond();
        long getSendBytesPerPacket();
        long getRedologRetainedSize();
        ReplicationOperatingMode getOperatingMode();
    }

    enum ChannelState {
        DISCONNECTED, CONNECTED, ACTIVE
    }

    enum ReplicationMode {
        BACKUP_SPACE, MIRROR, GATEWAY, ACTIVE_SPACE
    }

    enum ReplicationOperatingMode {
        SYNC, ASYNC, RELIABLE_ASYNC
    }
}
