// Stand-in for the grid platform's event listener registry.
package org.ralrario.admin.internal.support;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.ralrario.admin.EventManager;

public class EventManagerImpl<T> implements EventManager<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Object lock;
    private final Consumer<T> existing;

    public EventManagerImpl() {
        this(new Object(), listener -> { });
    }

    /** A listener added later learns of what exists, under the lock its owner changes under. */
    public EventManagerImpl(Object lock, Consumer<T> existing) {
        this.lock = lock;
        this.existing = existing;
    }

    @Override
    public void add(T listener) {
        synchronized (lock) {
            listeners.add(listener);
            existing.accept(listener);
        }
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
