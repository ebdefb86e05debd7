/*
 * Spark route that takes the service name from the :id path parameter and an optional partitionId
 * query parameter, null when absent, returns that service's resource limits, and answers HTTP 400
 * with the error text when the lookup throws.
 */
package com.mileren.gsctl.server.service;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class ResourcesHandler implements Route {

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");
        String serviceName = request.params(":id");
        String partitionId = request.queryParams("partitionId");

        ResourcesCommand command = new ResourcesCommand();
        try {
            return command.execute(serviceName, partitionId);
        } catch(Exception e) {
            // in case of error, return HTTP 400 along with the error text
            Spark.halt(400, e.toString());
            return null; 
        }
    }

}
