// Stand-in for the grid platform's spaces: those of the deployed processing units.
package org.ralrario.admin.internal.space;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;

import org.ralrario.admin.EventManager;
import org.ralrario.admin.internal.support.EventManagerImpl;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnits;
import org.ralrario.admin.space.Space;
import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.space.Spaces;
import org.ralrario.admin.space.events.SpaceInstanceAddedEventListener;

public class DefaultSpaces implements Spaces {
    private final Supplier<ProcessingUnits> processingUnits;
    private final EventManagerImpl<SpaceInstanceAddedEventListener> added = new EventManagerImpl<>();

    public DefaultSpaces(Supplier<ProcessingUnits> processingUnits) {
        this.processingUnits = processingUnits;
    }

    @Override
    public Space[] getSpaces() {
        return Arrays.stream(processingUnits.get().getProcessingUnits()).map(ProcessingUnit::getSpace)
                .filter(space -> space != null).toArray(Space[]::new);
    }

    @Override
    public Space getSpaceByName(String name) {
        return Arrays.stream(getSpaces()).filter(space -> space.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public EventManager<SpaceInstanceAddedEventListener> getSpaceInstanceAdded() {
        return added;
    }

    public void fireAdded(SpaceInstance instance) {
        added.fire(listener -> listener.spaceInstanceAdded(instance));
    }

    @Override
    public Iterator<Space> iterator() {
        return Arrays.asList(getSpaces()).iterator();
    }
}
