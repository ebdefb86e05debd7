// Stand-in for the grid platform's space instance: a primary or a backup of one partition,
// whose entries are held by a space engine of this process.
package org.ralrario.admin.internal.space;

import com.j_spaces.core.cache.TypeData;
import com.j_spaces.core.filters.ReplicationStatistics;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.internal.server.space.SpaceEngine;
import com.mileren.server.space.suspend.SuspendType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.space.Space;
import org.ralrario.admin.space.SpaceClusterInfo;
import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.space.SpaceInstanceRuntimeDetails;
import org.ralrario.admin.space.SpaceInstanceStatistics;
import org.ralrario.admin.space.SpacePartition;
import org.ralrario.admin.space.SuspendInfo;
import org.ralrario.admin.vm.VirtualMachine;
import org.ralrario.core.GigaSpace;

public class DefaultSpaceInstance implements InternalSpaceInstance {
    private final DefaultSpace space;
    private final int instanceId;
    private final int backupId;
    private final Machine machine;
    private final VirtualMachine virtualMachine;
    private final SpaceEngine engine;
    private volatile SpaceMode mode;

    public DefaultSpaceInstance(DefaultSpace space, int instanceId, int backupId, Machine machine, VirtualMachine virtualMachine) {
        this.space = space;
        this.instanceId = instanceId;
        this.backupId = backupId;
        this.machine = machine;
        this.virtualMachine = virtualMachine;
        this.engine = new SpaceEngine(space.getName(), getId());
        this.mode = backupId == 0 ? SpaceMode.PRIMARY : SpaceMode.BACKUP;
    }

    public SpaceEngine getEngine() {
        return engine;
    }

    boolean isPrimary() {
        return mode == SpaceMode.PRIMARY;
    }

    @Override
    public String getId() {
        return space.getName() + "~" + instanceId + "_" + (backupId + 1);
    }

    @Override
    public int getInstanceId() {
        return instanceId;
    }

    @Override
    public int getBackupId() {
        return backupId;
    }

    @Override
    public SpaceMode getMode() {
        return mode;
    }

    @Override
    public SpacePartition getPartition() {
        DefaultSpaceInstance self = this;
        return new SpacePartition() {
            public int getPartitionId() { return instanceId - 1; }
            public SpaceInstance getPrimary() { return space.primaryOf(instanceId - 1); }
        };
    }

    @Override
    public Machine getMachine() {
        return machine;
    }

    @Override
    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    @Override
    public SuspendInfo getSuspendInfo() {
        return () -> SuspendType.NONE;
    }

    @Override
    public SpaceInstanceRuntimeDetails getRuntimeDetails() {
        Map<String, Integer> counts = new HashMap<>();
        for (TypeData type : engine.getCacheManager().getTypes())
            counts.put(type.getClassName(), type.count());
        return new SpaceInstanceRuntimeDetails() {
            public String[] getClassNames() { return counts.keySet().toArray(new String[0]); }
            public Map<String, Integer> getCountPerClassName() { return counts; }
            public Map<String, Integer> getNotifyTemplateCountPerClassName() { return Collections.emptyMap(); }
            public Map<String, Integer> getRamCountPerClassName() { return counts; }
            public long getDiskSize() { return 0; }
            public long getFreeSpace() { return Runtime.getRuntime().freeMemory(); }
        };
    }

    @Override
    public SpaceInstanceStatistics getStatistics() {
        return statistics(objectCount(), System.currentTimeMillis(), this::replication);
    }

    private long objectCount() {
        return engine.getCacheManager().getTypes().stream().mapToLong(TypeData::count).sum();
    }

    /** A primary replicates synchronously to the backups of its partition, one channel each. */
    private ReplicationStatistics replication() {
        long lastKey = objectCount();
        List<ReplicationStatistics.OutgoingChannel> channels = new ArrayList<>();
        for (SpaceInstance other : space.getInstances())
            if (isPrimary() && other != this && other.getInstanceId() == instanceId)
                channels.add(channel(other.getId(), lastKey, ((DefaultSpaceInstance) other).objectCount()));
        return () -> new ReplicationStatistics.OutgoingReplication() {
            public long getLastKeyInRedoLog() { return lastKey; }
            public long getFirstKeyInRedoLog() { return lastKey; }
            public long getLastConfirmedKey() { return lastKey; }
            public long getRedoLogSize() { return 0; }
            public long getRedoLogMemoryPacketCount() { return 0; }
            public long getRedoLogExternalStoragePacketCount() { return 0; }
            public long getRedoLogExternalStorageSpaceUsed() { return 0; }
            public long getMemoryRedoLogSize() { return 0; }
            public List<ReplicationStatistics.OutgoingChannel> getChannels() { return channels; }
            public List<ReplicationStatistics.OutgoingChannel> getChannels(ReplicationStatistics.ReplicationMode mode) {
                return mode == ReplicationStatistics.ReplicationMode.BACKUP_SPACE ? channels : Collections.emptyList();
            }
            public ReplicationStatistics.ReplicationTargetInfo getReplicationTargetInfo(String memberName) { return () -> 0; }
        };
    }

    private static ReplicationStatistics.OutgoingChannel channel(String target, long lastKey, long confirmed) {
        return new ReplicationStatistics.OutgoingChannel() {
            public String getTargetMemberName() { return target; }
            public long getLastKeyToReplicate() { return lastKey; }
            public long getLastConfirmedKeyFromTarget() { return confirmed; }
            public ReplicationStatistics.ChannelState getChannelState() { return ReplicationStatistics.ChannelState.ACTIVE; }
            public ReplicationStatistics.ReplicationMode getReplicationMode() { return ReplicationStatistics.ReplicationMode.BACKUP_SPACE; }
            public int getSendPacketsPerSecond() { return 0; }
            public long getNumberOfReplicatedPackets() { return confirmed; }
            public String getInconsistencyReason() { return null; }
            public long getSentBytes() { return 0; }
            public long getReceivedBytes() { return 0; }
            public long getSendBytesPerSecond() { return 0; }
            public long getReceiveBytesPerSecond() { return 0; }
            public long getSendBytesPerPacket() { return 0; }
            public long getRedologRetainedSize() { return 0; }
            public ReplicationStatistics.ReplicationOperatingMode getOperatingMode() { return ReplicationStatistics.ReplicationOperatingMode.SYNC; }
        };
    }

    static SpaceInstanceStatistics sum(SpaceInstanceStatistics[] all) {
        long objects = 0;
        for (SpaceInstanceStatistics statistics : all)
            objects += statistics.getObjectCount();
        return statistics(objects, System.currentTimeMillis(), () -> null);
    }

    private static SpaceInstanceStatistics statistics(long objects, long now, Supplier<ReplicationStatistics> replication) {
        return new SpaceInstanceStatistics() {
            public long getAdminTimestamp() { return now; }
            public boolean isNA() { return false; }
            public ReplicationStatistics getReplicationStatistics() { return replication.get(); }
            public int getSize() { return (int) objects; }
            public long getTimestamp() { return now; }
            public long getWriteCount() { return 0; }
            public double getWritePerSecond() { return 0; }
            public long getReadCount() { return 0; }
            public double getReadPerSecond() { return 0; }
            public long getTakeCount() { return 0; }
            public double getTakePerSecond() { return 0; }
            public long getUpdateCount() { return 0; }
            public double getUpdatePerSecond() { return 0; }
            public long getChangeCount() { return 0; }
            public double getChangePerSecond() { return 0; }
            public long getNotifyRegistrationCount() { return 0; }
            public double getNotifyRegistrationPerSecond() { return 0; }
            public long getNotifyTriggerCount() { return 0; }
            public double getNotifyTriggerPerSecond() { return 0; }
            public long getNotifyAckCount() { return 0; }
            public double getNotifyAckPerSecond() { return 0; }
            public long getExecuteCount() { return 0; }
            public double getExecutePerSecond() { return 0; }
            public long getObjectCount() { return objects; }
            public long getNotifyTemplateCount() { return 0; }
            public long getActiveConnectionCount() { return 0; }
            public long getActiveTransactionCount() { return 0; }
        };
    }

    /** A handle on this instance alone. */
    @Override
    public GigaSpace getGigaSpace() {
        return DefaultSpace.gigaSpace(space.getName(), () -> Collections.singletonList(engine));
    }

    @Override
    public Space getSpace() {
        return space;
    }

    /** A primary hands its role to its backup, if it has one. */
    @Override
    public Future<?> demote(long timeout, TimeUnit unit) {
        for (SpaceInstance other : space.getInstances()) {
            if (other != this && other.getInstanceId() == instanceId) {
                ((DefaultSpaceInstance) other).mode = SpaceMode.PRIMARY;
                mode = SpaceMode.BACKUP;
                return CompletableFuture.completedFuture(null);
            }
        }
        CompletableFuture<Object> failed = new CompletableFuture<>();
        failed.completeExceptionally(new com.mileren.admin.demote.DemoteFailedException("Instance " + getId() + " has no backup to take over"));
        return failed;
    }

    @Override
    public SpaceClusterInfo getClusterInfo() {
        return () -> space.getNumberOfBackups() > 0 ? "partitioned-sync2backup" : "partitioned";
    }

    @Override
    public SpaceInstanceStatistics getLastStatistics() {
        return getStatistics();
    }

    @Override
    public SpaceConfig getSpaceConfig() {
        return () -> false;
    }
}
