// Stand-in for the grid platform's attribute store (a coordination store): keys and values in
// memory, and named locks.
package org.ralrario.admin.internal.support;

import com.mileren.attribute_store.AttributeStore;
import com.mileren.attribute_store.SharedLock;
import com.mileren.attribute_store.SharedLockProvider;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class InMemoryAttributeStore implements AttributeStore, SharedLockProvider {
    private final Map<String, Serializable> values = new ConcurrentHashMap<>();
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    @Override
    public Serializable getObject(String key) {
        return values.get(key);
    }

    @Override
    public void setObject(String key, Serializable value) {
        values.put(key, value);
    }

    @Override
    public String get(String key) {
        Serializable value = values.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void set(String key, String value) {
        values.put(key, value);
    }

    /** Removes the key and, when recursive, the keys under it. */
    @Override
    public void remove(String key, boolean recursive) {
        values.remove(key);
        if (recursive)
            values.keySet().removeIf(k -> k.startsWith(key + "/"));
    }

    @Override
    public SharedLock acquire(String name, long timeout, TimeUnit unit) {
        ReentrantLock lock = locks.computeIfAbsent(name, n -> new ReentrantLock());
        try {
            if (!lock.tryLock(timeout, unit))
                throw new IllegalStateException("Lock [" + name + "] is held elsewhere");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for lock [" + name + "]", e);
        }
        return lock::unlock;
    }
}
