/*
 * Rejects API requests without a valid X-Nomad-Token header with 401, and otherwise stores the
 * token in TokenHolder for later handler code.
 */
package com.mileren.gsctl.server;

import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.gsctl.server.service.TokenHolder;

import spark.Filter;
import spark.Request;
import spark.Response;
import spark.Spark;

public class SecurityFilter implements Filter {

    @Override
    public void handle(Request request, Response response) {
        String token = request.headers("X-Nomad-Token");
        if (token == null) {
            // halt throws, ending the filter here.
            Spark.halt(401, "Unauthenticated");
        }

        if (!NomadUtils.validateToken(token) ) {
            Spark.halt(401, "Unauthenticated");
        }
        TokenHolder.setToken(token);
    }
}
