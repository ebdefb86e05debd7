/*
 * Replies with the active product and the full product list, read fresh on each request.
 */
package com.mileren.gsctl.server.config.product;

import com.mileren.cli.utils.gsctl.GSCtlUtils;

import java.util.Arrays;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

/**
 *  The list product command implementation
 */
public class ListProductHandler implements Route {
    public Object handle(Request request, Response response) {
        response.type("application/json");
        try {
            // Arrays.asList wraps the array, so the reply lists products in the order listProducts
            // gives.
            return new ListProductResponse(GSCtlUtils.getProductType(), Arrays.asList(GSCtlUtils.listProducts()));
        } catch (Exception e){
            Spark.halt(400,e.toString());
        }
        return null;
    }
}
