/*
 * Keeps the latest status per request id in a map guarded by this object's lock. It serves that
 * status as the /status/:id route and expires old entries in a background loop.
 */
package com.mileren.gsctl.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class StatusManager implements Route{

    private final Map<String, Status> statuses = new HashMap<>();

    public synchronized void updateStatus(String id, Status.State state, String message){
        Status lastStatus = statuses.get(id);
        // Versions count the updates per id: the first update gives 1 and the third gives 3, and
        // after clearStatus or expiry the count restarts at 1.
        Status newStatus = new Status(id, new Date(), state, message, 1);
        if (lastStatus != null) {
            newStatus.setVersion(lastStatus.getVersion() + 1);
        }
        statuses.put(id, newStatus);
    }

    public synchronized void clearStatus(String id) {
        statuses.remove(id);
    }

    public synchronized Status getStatus(String id){
        return statuses.get(id);
    }

    @Override
    public Object handle(Request request, Response response) {
        String id = request.params(":id");
        Status res = getStatus(id);
        if(res != null){
            return res;
        }
        // halt throws, so an unknown id ends in 404 and the return is never reached.
        Spark.halt(404);
        return null;
    }

    public void clean(int millis) {
        while (!Thread.interrupted()) {
            long now = new Date().getTime();
            List<String> ids = new ArrayList<>();
            synchronized (this) {
                for (Status value : statuses.values()) {
                    if (millis < now - value.getDate().getTime()) {
                        ids.add(value.getId());
                    }
                }
                // Ids are gathered first and removed afterwards, because removing while iterating
                // values() would throw ConcurrentModificationException.
                for (String id : ids) {
                    statuses.remove(id);
                }
            }
            // The lock is released before sleeping, so updates are not blocked; an interrupt
            // restores the flag and exits.
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
