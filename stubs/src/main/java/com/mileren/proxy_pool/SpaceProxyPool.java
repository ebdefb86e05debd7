// Stand-in for the grid platform's pool of space connections, one per session and space; a
// connection not used for the expiration time is evicted.
package com.mileren.proxy_pool;

import com.j_spaces.core.IJSpace;
import com.j_spaces.jdbc.driver.GConnection;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class SpaceProxyPool {
    private static final long EXPIRATION_MS = 10 * 60 * 1000;
    private final SpaceProxyPoolFactory factory;
    private final Map<String, GConnection> connections = new ConcurrentHashMap<>();
    private final Map<String, Long> lastUse = new ConcurrentHashMap<>();
    private final AtomicInteger proxyCounter = new AtomicInteger();

    public SpaceProxyPool(SpaceProxyPoolFactory factory) {
        this.factory = factory;
    }

    public GConnection getOrCreate(IJSpace space, String session, Properties properties) throws TimeoutException, SpaceProxyPoolException {
        String key = session + "/" + space.hashCode();
        lastUse.put(key, System.currentTimeMillis());
        return connections.computeIfAbsent(key, k -> {
            proxyCounter.incrementAndGet();
            return factory.createClonedProxy(space, properties);
        });
    }

    public void putBack(GConnection connection, String session, String space) throws SpaceProxyPoolException {
        if (!connections.containsValue(connection))
            throw new SpaceProxyPoolException("Connection of session " + session + " to space " + space + " is not in the pool");
    }

    public void evict() {
        long now = System.currentTimeMillis();
        lastUse.forEach((key, time) -> {
            if (now - time > EXPIRATION_MS)
                close(key);
        });
    }

    public long getExpirationTime() {
        return EXPIRATION_MS;
    }

    public void deleteLoggedOutSession(String session) {
        connections.keySet().stream().filter(key -> key.startsWith(session + "/")).forEach(this::close);
    }

    private void close(String key) {
        GConnection connection = connections.remove(key);
        lastUse.remove(key);
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }

    public int getHashMapSize() {
        return connections.size();
    }

    public int getProxyCounter() {
        return proxyCounter.get();
    }
}
