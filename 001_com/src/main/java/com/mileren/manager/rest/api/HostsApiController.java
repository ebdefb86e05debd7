/*
 * Serves the host endpoints under /v2 through HostApiDelegator, using the mappings declared on
 * HostsApi. Each method passes the path id, or the fields of the log-level body, to one delegator
 * call and returns its result with 200. None of them builds a RequestInfo. Exceptions from the
 * delegator are turned into statuses by AbstractServlet's handlers.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.HostApiDelegator;
import com.mileren.manager.rest.model.Host;
import com.mileren.manager.rest.model.LogLevelData;
import com.mileren.manager.rest.model.OperatingSystemDetails;
import com.mileren.manager.rest.model.OperatingSystemStatistics;
import com.mileren.manager.rest.model.ProcessingUnitInstanceContainer;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/v2")
public class HostsApiController extends HostsApi {

    @Resource
    private HostApiDelegator hostApiDelegator;

    @Override
    public ResponseEntity<List<Host>> hostsGet( HttpServletRequest servletRequest,
                                                HttpServletResponse servletResponse) {
        // All hosts, returned in the order the delegator gives them.
        return ResponseEntity.ok(hostApiDelegator.getAllHosts());
    }

    @Override
    public ResponseEntity<List<ProcessingUnitInstanceContainer>> hostsIdContainersGet(@PathVariable("id") String id,
                                                                                      HttpServletRequest servletRequest,
                                                                                      HttpServletResponse servletResponse) {
        // Only the containers on the host with this id, in the same model type the container
        // endpoints return.
        return ResponseEntity.ok(hostApiDelegator.getContainersOfHostById(id));
    }

    @Override
    public ResponseEntity<OperatingSystemDetails> hostsIdDetailsOsGet(@PathVariable("id") String id,
                                                                      HttpServletRequest servletRequest,
                                                                      HttpServletResponse servletResponse) {
        // OS details of one host by id.
        return ResponseEntity.ok(hostApiDelegator.getHostDetailsOs(id));
    }

    @Override
    public ResponseEntity<Host> hostsIdGet( @PathVariable("id") String id,
                                            HttpServletRequest servletRequest,
                                            HttpServletResponse servletResponse) {
        // One host by id.
        return ResponseEntity.ok(hostApiDelegator.getHost(id));
    }

    @Override
    public ResponseEntity<OperatingSystemStatistics> hostsIdStatisticsOsGet(@PathVariable("id") String id,
                                                                            HttpServletRequest servletRequest,
                                                                            HttpServletResponse servletResponse) {
        // OS statistics of one host by id.
        return ResponseEntity.ok(hostApiDelegator.getHostStatisticsOs(id));
    }

    @Override
    public ResponseEntity<String> hostsIdLogLevelPost(@PathVariable("id") String id,
                                                      @RequestBody LogLevelData data,
                                                      HttpServletRequest servletRequest,
                                                      HttpServletResponse servletResponse) {
        // @RequestBody is required by default, so data is never null here. The reply is 200 with
        // the delegator's string, where the container operations answer 202.
        return ResponseEntity.ok(hostApiDelegator.hostsIdLogLevelPost(id,data.getPid(),data.getLog(),data.getLevel()));
    }
}
