/*
 * Spark route that asks ServiceExistCommandRemote whether the service named by the :id path
 * parameter exists and returns its answer.
 */
package com.mileren.gsctl.server.service;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class ServiceExistHandler implements Route {

  public Object handle(Request request, Response response) {
    response.type("application/json");
    String puName = request.params(":id");
    ServiceExistCommandRemote cmd = new ServiceExistCommandRemote();
    try {
      return cmd.execute(puName);
    } catch (Exception e) {
      // Any failure, including a bad name, becomes a 400 whose body is the exception's toString.
      Spark.halt(400, e.toString());
      return null; // will never get here
    }
  }
}
