// Stand-in for the grid platform's processing units: the deployed ones, by name.
package org.ralrario.admin.internal.pu;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ralrario.admin.EventManager;
import org.ralrario.admin.internal.support.EventManagerImpl;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.events.ProcessingUnitRemovedEventListener;
import org.ralrario.admin.space.Space;

public class DefaultProcessingUnits implements InternalProcessingUnits {
    private final List<ProcessingUnit> processingUnits = new CopyOnWriteArrayList<>();
    private final EventManagerImpl<ProcessingUnitRemovedEventListener> removed = new EventManagerImpl<>();

    @Override
    public ProcessingUnit[] getProcessingUnits() {
        return processingUnits.toArray(new ProcessingUnit[0]);
    }

    @Override
    public ProcessingUnit getProcessingUnit(String name) {
        return processingUnits.stream().filter(pu -> pu.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public EventManager<ProcessingUnitRemovedEventListener> getProcessingUnitRemoved() {
        return removed;
    }

    @Override
    public ProcessingUnit getProcessingUnitBySpace(String spaceName) {
        for (ProcessingUnit pu : processingUnits)
            for (Space space : pu.getSpaces())
                if (space.getName().equals(spaceName))
                    return pu;
        return null;
    }

    /** Adds the unit, in place of a stub of the same name. */
    @Override
    public void addProcessingUnit(InternalProcessingUnit processingUnit) {
        processingUnits.removeIf(pu -> pu.getName().equals(processingUnit.getName()));
        processingUnits.add(processingUnit);
    }

    public void removeProcessingUnit(ProcessingUnit processingUnit) {
        if (processingUnits.remove(processingUnit))
            removed.fire(listener -> listener.processingUnitRemoved(processingUnit));
    }

    @Override
    public Iterator<ProcessingUnit> iterator() {
        return processingUnits.iterator();
    }
}
