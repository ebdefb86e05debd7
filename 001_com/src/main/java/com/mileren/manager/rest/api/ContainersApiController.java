/*
 * Serves the container endpoints under /v2 by handing each call to HostApiDelegator. The paths and
 * methods come from the @RequestMapping annotations on the ContainersApi methods it overrides.
 * Reads return 200 with whatever the delegator returns. Delete, restart and create return 202 with
 * the delegator's string, along with a RequestInfo from createRequestInfo describing who submitted
 * the call, from where and when. Exceptions the delegator throws are not caught here. They reach
 * AbstractServlet's handlers, which choose the status, so IdNotFoundException, for example,
 * becomes 404.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.HostApiDelegator;
import com.mileren.manager.rest.model.CreateContainerRequest;
import com.mileren.manager.rest.model.JvmDetails;
import com.mileren.manager.rest.model.JvmStatistics;
import com.mileren.manager.rest.model.ProcessingUnitInstanceContainer;
import com.mileren.manager.rest.model.TransportDetails;
import com.mileren.manager.rest.model.TransportStatistics;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/v2")
public class ContainersApiController extends ContainersApi {

    @Resource
    private HostApiDelegator hostApiDelegator;

    @Override
    ResponseEntity<List<ProcessingUnitInstanceContainer>> containersGet(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // Lists every container with no filter or paging; the delegator's list is sent as is.
        return ResponseEntity.ok(hostApiDelegator.containersGet());
    }

    @Override
    ResponseEntity<String> containersIdDelete(@PathVariable("id") String id,HttpServletRequest servletRequest,
                                              HttpServletResponse servletResponse){
        // The id is passed through untouched. The 202 means the deletion was accepted, and the
        // body is the delegator's string.
        return new ResponseEntity<String>(hostApiDelegator.containersIdDelete(id,createRequestInfo(servletRequest)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<ProcessingUnitInstanceContainer> containersIdGet(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // A single container by id; a missing id is reported by whatever exception the delegator
        // throws.
        return ResponseEntity.ok(hostApiDelegator.containersIdGet(id));
    }

    @Override
    ResponseEntity<String> containersIdRestartPost(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // Restart is handled like delete: the call is recorded in a RequestInfo and answered with
        // 202.
        return new ResponseEntity<String>(hostApiDelegator.containersIdRestartPost(id,createRequestInfo(servletRequest)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<String> containersPost(@RequestBody CreateContainerRequest details, HttpServletRequest servletRequest,
                                          HttpServletResponse servletResponse) {
        // The CreateContainerRequest bound from the JSON body is passed to the delegator
        // unchanged.
        return new ResponseEntity<String>(hostApiDelegator.containersPost(details,createRequestInfo(servletRequest)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<TransportDetails> containersIdDetailsTransportGet(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // Transport details, JVM statistics, transport statistics and JVM details below all follow
        // the same pattern: look up by id and return 200.
        return ResponseEntity.ok(hostApiDelegator.containersIdDetailsTransportGet(id));
    }

    @Override
    ResponseEntity<JvmStatistics> containersIdStatisticsJvmGet(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        return ResponseEntity.ok(hostApiDelegator.containersIdStatisticsJvmGet(id));
    }

    @Override
    ResponseEntity<TransportStatistics> containersIdStatisticsTransportGet(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        return ResponseEntity.ok(hostApiDelegator.containersIdStatisticsTransportGet(id));
    }

    @Override
    ResponseEntity<JvmDetails> containersIdDetailsJvmGet(@PathVariable("id") String id, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        return ResponseEntity.ok(hostApiDelegator.containersIdDetailsJvmGet(id));
    }
}
