/*
 * Spark route that lists the cluster's services, narrowed by the optional "filter" query
 * parameter; when the parameter is absent it is null, and the built-in UI links are included too.
 */
package com.mileren.gsctl.server.service;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class ListServiceHandler implements Route {

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");
        String filter = request.queryParams("filter");
        ListServicesCommandRemote command = new ListServicesCommandRemote();
        try {
            return command.execute(filter);
        } catch(Exception e) {
            // in case of error, return HTTP 400 along with the error text
            Spark.halt(400, e.toString());
            return null; 
        }
    }

}
