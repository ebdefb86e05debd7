/*
 * Replies with the current artifact repository and all known repositories, both read from the
 * gsctl yaml on each request.
 */
package com.mileren.gsctl.server.config.artifact;

import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.utils.gsctl.GSCtlUtils;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

public class ListArtifactHandler  implements Route {
    @Override
    public Object handle(Request request, Response response) {
        response.type("application/json");
        try {
          GsctlYaml gsctlYaml = GSCtlUtils.getGsctlYaml();
          return new ListArtifactResponse(gsctlYaml.getCurrentRepository(), gsctlYaml.getRepositories());
        } catch (Exception e){
            // halt throws, so any failure becomes a 400 with the exception text.
            Spark.halt(400, e.toString());
        }
        return null;
    }
}
