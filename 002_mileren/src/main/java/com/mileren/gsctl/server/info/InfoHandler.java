/*
 * Spark route that returns InfoCommandRemote's result with a JSON content type, turning any
 * exception from the command into a 400 whose body is the exception text.
 */
package com.mileren.gsctl.server.info;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class InfoHandler implements Route {

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");

        InfoCommandRemote command = new InfoCommandRemote();

        try {
            return command.execute();

        } catch (Exception e) {
            Spark.halt(400, e.toString());
        }

        return null;
    }
}
