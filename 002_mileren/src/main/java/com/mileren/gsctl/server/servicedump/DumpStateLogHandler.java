/*
 * Spark route that takes no input and returns the state dump and job logs from DumpStateLogRemote,
 * turning any failure into a 400 with the exception's toString.
 */
package com.mileren.gsctl.server.servicedump;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class DumpStateLogHandler implements Route {

    public Object handle(Request request, Response response) {
        response.type("application/json");
        DumpStateLogRemote cmd = new DumpStateLogRemote();
        try {
            return cmd.execute();
        } catch (Exception e) {
            Spark.halt(400, e.toString());
            return null; // will never get here
        }
    }
}
