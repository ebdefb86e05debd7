/*
 * Replies with the active version and the available versions, optionally including early-access
 * ones.
 */
package com.mileren.gsctl.server.config.version;

import com.mileren.cli.utils.gsctl.GSCtlUtils;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class ListVersionHandler implements Route {
    public Object handle(Request request, Response response) {
        response.type("application/json");
        try {
            // Only an ea value of "true", in any case, enables it; a missing parameter gives null
            // and so false.
            boolean earlyAccess = "true".equalsIgnoreCase(request.queryParams("ea"));
            return new ListVersionResponse(GSCtlUtils.getVersion(), GSCtlUtils.listVersions(earlyAccess));
        } catch (Exception e){
            Spark.halt(400,e.toString());
        }
        return null;
    }
}
