/*
 * Spark route that parses the JSON request body into a DeployServiceRequest with the shared Gson
 * instance and starts a deployment through a new DeployCommandRemote, returning the request's
 * current status.
 */
package com.mileren.gsctl.server.service;

import com.mileren.gsctl.server.Context;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class DeployServiceHandler implements Route {

    private final Context context;

    public DeployServiceHandler(Context context) {
        this.context = context;
    }

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");
        DeployServiceRequest req = context.gson.fromJson(request.body(), DeployServiceRequest.class);
        DeployCommandRemote cmd = new DeployCommandRemote();
        try {
            return cmd.execute(req, this.context);
        } catch(Exception e) {
            Spark.halt(400, e.toString());
            return null; 
        }
    }

}
