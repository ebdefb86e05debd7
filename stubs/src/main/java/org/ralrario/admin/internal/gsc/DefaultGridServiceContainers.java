// Stand-in for the grid platform's containers: the ones running, with their added and removed
// events.
package org.ralrario.admin.internal.gsc;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.ralrario.admin.EventManager;
import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.gsc.GridServiceContainers;
import org.ralrario.admin.gsc.events.GridServiceContainerAddedEventListener;
import org.ralrario.admin.gsc.events.GridServiceContainerRemovedEventListener;
import org.ralrario.admin.internal.support.EventManagerImpl;

public class DefaultGridServiceContainers implements GridServiceContainers {
    private final List<GridServiceContainer> containers;
    private final EventManagerImpl<GridServiceContainerAddedEventListener> added;
    private final EventManagerImpl<GridServiceContainerRemovedEventListener> removed;

    public DefaultGridServiceContainers() {
        this(new CopyOnWriteArrayList<>(), new EventManagerImpl<>(), new EventManagerImpl<>());
    }

    private DefaultGridServiceContainers(List<GridServiceContainer> containers, EventManagerImpl<GridServiceContainerAddedEventListener> added,
                                         EventManagerImpl<GridServiceContainerRemovedEventListener> removed) {
        this.containers = containers;
        this.added = added;
        this.removed = removed;
    }

    /** The containers that pass the filter, sharing these events. */
    public DefaultGridServiceContainers filter(Predicate<GridServiceContainer> filter) {
        List<GridServiceContainer> selected = new CopyOnWriteArrayList<>();
        containers.stream().filter(filter).forEach(selected::add);
        return new DefaultGridServiceContainers(selected, added, removed);
    }

    public void add(GridServiceContainer container) {
        containers.add(container);
        added.fire(listener -> listener.gridServiceContainerAdded(container));
    }

    public void remove(GridServiceContainer container) {
        if (containers.remove(container))
            removed.fire(listener -> listener.gridServiceContainerRemoved(container));
    }

    @Override
    public GridServiceContainer[] getContainers() {
        return containers.toArray(new GridServiceContainer[0]);
    }

    @Override
    public EventManager<GridServiceContainerAddedEventListener> getGridServiceContainerAdded() {
        return added;
    }

    @Override
    public EventManager<GridServiceContainerRemovedEventListener> getGridServiceContainerRemoved() {
        return removed;
    }

    @Override
    public Iterator<GridServiceContainer> iterator() {
        return containers.iterator();
    }
}
