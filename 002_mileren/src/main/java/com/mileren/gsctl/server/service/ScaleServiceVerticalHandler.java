/*
 * A Spark route for vertical scaling. It parses the JSON body with context.gson, runs a new
 * ScaleServiceVerticalCommandRemote and returns its Status as JSON. Synchronous exceptions become
 * HTTP 400.
 */
package com.mileren.gsctl.server.service;

import com.mileren.gsctl.server.Context;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class ScaleServiceVerticalHandler implements Route {

    private final Context context;

    public ScaleServiceVerticalHandler(Context context ) {
        this.context = context;
    }

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");
        ScaleServiceVerticalRequest req = context.gson.fromJson(request.body(), ScaleServiceVerticalRequest.class);
        ScaleServiceVerticalCommandRemote cmd = new ScaleServiceVerticalCommandRemote();
        try {
            return cmd.execute(req, context);
        } catch (Exception e) {
            Spark.halt(400, e.toString());
            return null;
        }
    }

}
