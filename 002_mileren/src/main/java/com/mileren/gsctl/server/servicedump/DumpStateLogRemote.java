/*
 * Builds a response that pairs a state dump string with per-job logs, both produced by
 * ServiceDumpUtils. The dump is generated before the logs, and a failure in either propagates, so
 * no partial response is returned.
 */
package com.mileren.gsctl.server.servicedump;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.utils.gsctl.ServiceDumpUtils;
import com.mileren.elasticgrid.servicedump.DumpStateLogResponse;
import com.mileren.elasticgrid.servicedump.JobLogs;
import com.hashicorp.nomad.javasdk.NomadException;

import java.io.IOException;
import java.util.List;

public class DumpStateLogRemote {

    public DumpStateLogResponse execute() throws NomadException, IOException, GSCtlException {
        String serviceDump = ServiceDumpUtils.generateStateServiceDump();
        List<JobLogs> jobLogs = ServiceDumpUtils.generateLogs();
        return new DumpStateLogResponse(serviceDump, jobLogs);
    }

}
