/*
 * Spark route that reads the JSON body into an UndeployServiceRequest with the context's Gson,
 * runs UndeployCommand and returns its Status. The undeploy itself runs asynchronously, so this
 * status shows only how far the request had got when it was read.
 */
package com.mileren.gsctl.server.service;

import com.mileren.gsctl.server.Context;

import java.util.Collections;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class UnDeployServiceHandler implements Route {

    private final Context context;

    public UnDeployServiceHandler(Context context) {
        this.context = context;
    }

    public Object handle(Request request, Response response) {
        response.type("application/json");
        UndeployServiceRequest req = context.gson.fromJson(request.body(), UndeployServiceRequest.class);
        UndeployCommand command = new UndeployCommand();
        try {
            return command.execute(req, context);
        } catch (Exception e) {
            // Errors go back as a 400 with a JSON body of the form {"message": "<exception
            // toString>"}.
            Spark.halt(400, context.gson.toJson(Collections.singletonMap("message", e.toString())));
            return null; // will never get here
        }
    }

}
