/*
 * Spark route that returns the node list from ListNodesCommandRemote with a JSON content type.
 */
package com.mileren.gsctl.server.node;

import com.mileren.gsctl.server.Context;

import java.util.Collections;

import spark.HaltException;
import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class ListNodesHandler implements Route {
    private final Context context;

    public ListNodesHandler(Context context) {
        this.context = context;
    }

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");

        ListNodesCommandRemote command = new ListNodesCommandRemote();

        try {
            return command.execute();

        } catch (HaltException e) {
            throw e;
        } catch (Exception e) {
            // Unlike the info and add handlers, the 400 body here is JSON ({"message": ...}), not
            // the raw exception text.
            Spark.halt(400, context.gson.toJson(Collections.singletonMap("message", e.toString())));
        }

        return null;
    }
}
