/*
 * Supplies the Spark endpoints declared on SparkApi, under /v2, by forwarding each call to
 * SparkApiDelegator. Unregistering and registering an application answer 202 Accepted, an upload
 * answers 201 Created, and reads and resource deletion answer 200 OK. Unregistering, registering
 * and uploading also pass request info built from the servlet request by createRequestInfo;
 * resource deletion passes only the id.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.SparkApiDelegator;
import com.mileren.manager.rest.model.SparkApplication;
import com.mileren.manager.rest.model.SparkApplicationRequest;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
* REST Spark api v2
*
*/
@Controller
@RequestMapping("/v2")
public class SparkApiController extends SparkApi
{

    @Resource
    private SparkApiDelegator sparkApiDelegator;

    @Override
    ResponseEntity<String> sparkApplicationsIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        // The delegator's string reply becomes the body of a 202 Accepted response.
        return new ResponseEntity<String>(sparkApiDelegator.sparkApplicationsIdDelete(id, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<SparkApplication> sparkApplicationsIdGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(sparkApiDelegator.sparkApplicationsIdGet(id));
    }

    @Override
    ResponseEntity<String> sparkApplicationsPost(@RequestBody SparkApplicationRequest submitRequest, HttpServletRequest request, HttpServletResponse response) {
        return new ResponseEntity<String>(sparkApiDelegator.sparkApplicationsPost(submitRequest, createRequestInfo(request)), HttpStatus.ACCEPTED);
    }

    @Override
    ResponseEntity<List<String>> sparkApplicationsResourcesGet(HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(sparkApiDelegator.sparkApplicationsResourcesGet());
    }

    /**
     * This annotation replaces the inherited mapping: {id:.+} keeps "lib.jar" whole, and the
     * produces value from SparkApi no longer applies, so the content type is set below.
     */
    @Override
    @RequestMapping(value = "/spark/applications/resources/{id:.+}",
        method = RequestMethod.DELETE)
    ResponseEntity<String> sparkApplicationsResourcesIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response) {
        final HttpHeaders responseHeaders = new HttpHeaders();
        // Marks the delegator's string reply as plain text, since this mapping declares no
        // produces value.
        responseHeaders.setContentType(MediaType.TEXT_PLAIN);
        return new ResponseEntity<String>(sparkApiDelegator.sparkApplicationsResourcesIdDelete(id), responseHeaders, HttpStatus.OK);
    }

    @Override
    ResponseEntity<String> sparkApplicationsResourcesPut(@RequestPart("file") MultipartFile file, HttpServletRequest request, HttpServletResponse response) {
        // The uploaded file goes to the delegator together with request info, and its string reply
        // is returned with 201 Created.
        return new ResponseEntity<String>(sparkApiDelegator.sparkApplicationsResourcesPut(file, createRequestInfo(request)), HttpStatus.CREATED);
    }

}
