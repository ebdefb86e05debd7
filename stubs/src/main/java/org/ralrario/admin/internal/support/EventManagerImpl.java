// Stand-in for the grid platform's event listener registry.
package org.ralrario.admin.internal.support;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.ralrario.admin.EventManager;

public class EventManagerImpl<T> implements EventManager<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void add(T listener) {
        listeners.add(listener);
    }

    @Override
    public void remove(T listener) {
        listeners.remove(listener);
    }

    /** Tells every listener; one that fails does not stop the others. */
    public void fire(Consumer<T> event) {
        for (T listener : listeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
