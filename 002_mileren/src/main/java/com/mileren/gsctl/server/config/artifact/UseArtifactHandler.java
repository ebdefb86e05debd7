/*
 * Parses the request body into a repository choice and passes it to UseArtifactCommandRemote,
 * turning any failure there into a 400.
 */
package com.mileren.gsctl.server.config.artifact;

import com.mileren.gsctl.server.Context;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class UseArtifactHandler implements Route {
    private final Context context;

    public UseArtifactHandler(Context context) {
        this.context = context;
    }

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");
        // A body that parses to null makes execute fail, which also ends in a 400.
        UseArtifacttRequest res = context.gson.fromJson(request.body(), UseArtifacttRequest.class);
        try {
            return new UseArtifactCommandRemote().execute(res);
        } catch (Exception e)
        {
            Spark.halt(400, e.toString());
        }
        return null;
    }
}
