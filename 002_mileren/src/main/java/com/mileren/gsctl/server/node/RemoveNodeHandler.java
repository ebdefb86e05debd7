/*
 * Spark route that parses the body into a RemoveNodeRequest and starts removal through a fresh
 * RemoveNodeCommandRemote, returning its initial status.
 */
package com.mileren.gsctl.server.node;

import com.mileren.gsctl.server.Context;

import java.util.Collections;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class RemoveNodeHandler implements Route {
    private final Context context;

    public RemoveNodeHandler(Context context) {
        this.context = context;
    }

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");

        RemoveNodeRequest req = context.gson.fromJson(request.body(), RemoveNodeRequest.class);

        RemoveNodeCommandRemote cmd = new RemoveNodeCommandRemote();

        try {
            return cmd.execute(req, context);
        } catch (Exception e) {
            // Errors from execute become a 400 with a JSON body {"message": ...}; a parse failure
            // above is not caught here.
            Spark.halt(400, context.gson.toJson(Collections.singletonMap("message", e.toString())));
        }

        return null;
    }
}
