/*
 * Parses the body into a version choice and delegates it to UseVersionCommandRemote, where the
 * existence check and the force flag are applied; any failure there becomes a 400.
 */
package com.mileren.gsctl.server.config.version;

import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.gsctl.server.Context;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class UseVersionHandler implements Route {
    private final Context context;

    public UseVersionHandler(Context context) {
        this.context = context;
    }

    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");
        // A body that parses to null fails inside execute and also ends as a 400.
        UseVersionRequest req = context.gson.fromJson(request.body(), UseVersionRequest.class);
        try {
            return new UseVersionCommandRemote().execute(req);
        } catch (Exception e)
        {
            // halt throws, so the trailing return is not reached.
            Spark.halt(400, e.toString());
        }
        return null;
    }

    private boolean exists(String version) {
        for (String versionName : GSCtlUtils.listVersions(false)) {
            if (versionName.equalsIgnoreCase(version)) {
                return true;
            }
        }
        return false;
    }
}
