// Stand-in for the grid platform's space: its instances (one per partition and backup), each
// storing its entries in a space engine of this process.
package org.ralrario.admin.internal.space;

import com.j_spaces.core.IJSpace;
import com.mileren.internal.client.spaceproxy.SpaceProxyImpl;
import com.mileren.internal.metadata.ITypeDesc;
import com.mileren.internal.server.space.SpaceEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.space.SpaceInstanceStatistics;
import org.ralrario.admin.space.SpacePartition;
import org.ralrario.admin.space.SpaceRuntimeDetails;
import org.ralrario.admin.space.SpaceStatistics;
import org.ralrario.core.GigaSpace;

public class DefaultSpace implements InternalSpace {
    private final String name;
    private final int numberOfInstances;
    private final int numberOfBackups;
    private final String uid = UUID.randomUUID().toString();
    private final List<DefaultSpaceInstance> instances = new CopyOnWriteArrayList<>();

    public DefaultSpace(String name, int numberOfInstances, int numberOfBackups) {
        this.name = name;
        this.numberOfInstances = numberOfInstances;
        this.numberOfBackups = numberOfBackups;
    }

    public void add(DefaultSpaceInstance instance) {
        instances.add(instance);
    }

    public void remove(DefaultSpaceInstance instance) {
        instances.remove(instance);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public SpaceInstance[] getInstances() {
        return instances.toArray(new SpaceInstance[0]);
    }

    @Override
    public int getNumberOfInstances() {
        return numberOfInstances;
    }

    @Override
    public int getNumberOfBackups() {
        return numberOfBackups;
    }

    @Override
    public int getTotalNumberOfInstances() {
        return numberOfInstances * (numberOfBackups + 1);
    }

    /** The statistics of the primary instances, added up. */
    @Override
    public SpaceStatistics getPrimariesStatistics() {
        SpaceInstanceStatistics[] primaries = instances.stream().filter(DefaultSpaceInstance::isPrimary)
                .map(DefaultSpaceInstance::getStatistics).toArray(SpaceInstanceStatistics[]::new);
        return DefaultSpaceInstance.sum(primaries);
    }

    @Override
    public SpaceRuntimeDetails getRuntimeDetails() {
        Map<String, Integer> counts = new HashMap<>();
        Map<String, ITypeDesc> descriptors = new HashMap<>();
        for (DefaultSpaceInstance instance : instances)
            if (instance.isPrimary()) {
                instance.getRuntimeDetails().getCountPerClassName().forEach((type, count) -> counts.merge(type, count, Integer::sum));
                instance.getEngine().getCacheManager().getTypes().forEach(type -> descriptors.put(type.getClassName(), type.getTypeDescriptor()));
            }
        return new SpaceRuntimeDetails() {
            public String[] getClassNames() { return counts.keySet().toArray(new String[0]); }
            public Map<String, Integer> getCountPerClassName() { return counts; }
            public Map<String, Integer> getNotifyTemplateCountPerClassName() { return Collections.emptyMap(); }
            public Map<String, Integer> getRamCountPerClassName() { return counts; }
            public Map<String, ITypeDesc> getClassDescriptors() { return descriptors; }
            public long getDiskSize() { return 0; }
        };
    }

    @Override
    public GigaSpace getGigaSpace() {
        return gigaSpace(name, () -> instances.stream().filter(DefaultSpaceInstance::isPrimary)
                .map(DefaultSpaceInstance::getEngine).collect(Collectors.toList()));
    }

    /** A handle on the space whose entries the engines hold. */
    static GigaSpace gigaSpace(String name, Supplier<List<SpaceEngine>> engines) {
        SpaceProxyImpl proxy = new SpaceProxyImpl(engines, false);
        return new GigaSpace() {
            public String getName() { return name; }
            public IJSpace getSpace() { return proxy; }
        };
    }

    @Override
    public SpacePartition getPartition(int partitionId) {
        return instances.stream().filter(i -> i.getPartition().getPartitionId() == partitionId).findFirst()
                .map(DefaultSpaceInstance::getPartition).orElse(null);
    }

    public SpaceInstance primaryOf(int partitionId) {
        return instances.stream().filter(i -> i.getPartition().getPartitionId() == partitionId && i.isPrimary()).findFirst().orElse(null);
    }

    @Override
    public ClusterPolicy getClusterPolicy() {
        return () -> () -> 150_000L;
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    /** Forgets the space's proxy; each use makes a new one, so there is nothing to forget. */
    @Override
    public void resetSpace() {
    }
}
