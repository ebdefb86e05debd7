/*
 * Parses the body into a product choice and hands it to UseProductCommandRemote; an unknown
 * product or any other failure there becomes a 400 with the exception text.
 */
package com.mileren.gsctl.server.config.product;

import com.mileren.gsctl.server.Context;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

/**
 *  The use product command implementation
 */
public class UseProductHandler implements Route {
    private final Context context;

    public UseProductHandler(Context context) {
        this.context = context;
    }

    public Object handle(Request request, Response response) {
        response.type("application/json");
        UseProductRequest res = context.gson.fromJson(request.body(), UseProductRequest.class);
        try {
            return new UseProductCommandRemote().execute(res);
        } catch (Exception e)
        {
            // halt throws, so the trailing return is not reached.
            Spark.halt(400, e.toString());
        }
        return null;
    }
}
