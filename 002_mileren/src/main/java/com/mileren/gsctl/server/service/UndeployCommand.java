/*
 * Accepts an undeploy request, records its progress under a fresh request id in the context's
 * status manager, and does the real work on the context's async executor. The caller gets a status
 * at once and polls by request id for the outcome. The background task checks that the service
 * exists in Nomad, stops its jobs and marks the request SUCCESS or ERROR.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.gsctl.server.Context;
import com.mileren.gsctl.server.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UndeployCommand {

    private static final Logger logger = LoggerFactory.getLogger(UndeployCommand.class);

    public Status execute(UndeployServiceRequest request, Context context) {
        String serviceName = request.getName();
        // This id keys every status update for the request, both here and in the background task.
        String requestId = context.nextId("undeploy");
        // The same message is logged either way, at debug level when that is enabled and at info
        // otherwise.
        if (logger.isDebugEnabled())
            logger.debug("Received undeploy request for [{}], request id: {}", serviceName, requestId);
        else
            logger.info("Received undeploy request for [{}], request id: {}", serviceName, requestId);

        // Recording a status before the task starts means the getStatus call at the end always
        // finds an entry for this id.
        context.statusManager.updateStatus(requestId, Status.State.RUNNING,
                "Validating request");
        context.executeAsync(() -> {
            try {
                context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Reading state");
                // An unknown service ends the request as ERROR without stopping any jobs.
                if (!NomadUtils.isServiceExist("localhost", serviceName)) {
                    logger.error(serviceName + " is not a running service - could not remove it");
                    context.statusManager.updateStatus(requestId, Status.State.ERROR, serviceName + " is not a running service - could not remove it");
                    return;
                }

                logger.info("Undeploying service [{}]", serviceName);
                context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Stopping jobs");
                NomadUtils.stopServiceJobs("localhost", serviceName);

                logger.info("Successfully undeployed service [{}] for request {}", serviceName, requestId);
                context.statusManager.updateStatus(requestId, Status.State.SUCCESS, serviceName);
            } catch (Exception e) {
                logger.error("Failed to undeploy service [" + serviceName + "] with request id " + requestId, e);
                context.statusManager.updateStatus(requestId, Status.State.ERROR, e.getMessage());
            }
        });

        // The task runs concurrently, so this may be "Validating request" or a later state.
        return context.statusManager.getStatus(requestId);
    }


}
