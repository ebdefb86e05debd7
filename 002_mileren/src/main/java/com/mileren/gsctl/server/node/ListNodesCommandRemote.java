/*
 * Wraps the current hosts in a ListNodesResponse; a failure while reading them halts the request
 * with a 400 and the exception text.
 */
package com.mileren.gsctl.server.node;

import com.mileren.cli.utils.gsctl.GsctlDataHelper;

import spark.Spark;

public class ListNodesCommandRemote {

    public ListNodesResponse execute() {
        try {
            return new ListNodesResponse(GsctlDataHelper.getHosts());

        } catch (Exception e) {
            Spark.halt(400, e.toString());
        }

        return null;
    }

}
