/*
 * Spark route that parses the JSON body into an AddNodeRequest with the context's Gson and starts
 * the add through a fresh AddNodeCommandRemote, returning its initial status.
 */
package com.mileren.gsctl.server.node;

import com.mileren.gsctl.server.Context;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class AddNodeHandler implements Route {
    private final Context context;

    public AddNodeHandler(Context context) {
        this.context = context;
    }

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");

        // Parsing happens outside the try, so a malformed body is not turned into the 400 below.
        AddNodeRequest req = context.gson.fromJson(request.body(), AddNodeRequest.class);

        AddNodeCommandRemote cmd = new AddNodeCommandRemote();

        try {
            return cmd.execute(req, context);

        } catch (Exception e) {
            Spark.halt(400, e.toString());
        }

        return null;
    }
}
