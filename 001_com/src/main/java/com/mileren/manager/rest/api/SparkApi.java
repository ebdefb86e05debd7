/*
 * Declares the Spark application endpoints: each method carries its route, its HTTP verb and, for
 * string replies, a text/plain produces value, while its body only throws. SparkApiController
 * overrides each of these methods to supply the behavior, and Spring MVC resolves the mappings
 * declared here for those overrides under the subclass's /v2 prefix. Applications are addressed
 * under /spark/applications and uploaded resources under /spark/applications/resources, with
 * uploads taking a multipart part named file.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.SparkApplication;
import com.mileren.manager.rest.model.SparkApplicationRequest;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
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
public class SparkApi extends AbstractServlet
{
    /**
    * Unregisters the application with the specified id.
    *
    *
    * @param id  (required)
    * @return ResponseEntity<String>
    */
    @RequestMapping(value = "/spark/applications/{id}",
        produces = "text/plain",
        method = RequestMethod.DELETE)
    ResponseEntity<String> sparkApplicationsIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
    {
        // SparkApiController overrides this and each other method here, so the exception is thrown
        // only for a subclass that leaves a method out.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves the specified application.
    *
    *
    * @param id  (required)
    * @return ResponseEntity<SparkApplication>
    */
    @RequestMapping(value = "/spark/applications/{id}",
        method = RequestMethod.GET)
    ResponseEntity<SparkApplication> sparkApplicationsIdGet(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
    {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Registers the spark application.
    *
    *
    * @param submitRequest  (required)
    * @return ResponseEntity<String>
    */
    @RequestMapping(value = "/spark/applications",
        produces = "text/plain",
        method = RequestMethod.POST)
    ResponseEntity<String> sparkApplicationsPost(@RequestBody SparkApplicationRequest submitRequest, HttpServletRequest request, HttpServletResponse response)
    {
        // The JSON request body is bound into SparkApplicationRequest by Spring before the
        // override runs.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Retrieves the list of  uploaded resources
    *
    *
    * @return ResponseEntity<List>
    */
    @RequestMapping(value = "/spark/applications/resources",
        method = RequestMethod.GET)
    ResponseEntity<List<String>> sparkApplicationsResourcesGet(HttpServletRequest request, HttpServletResponse response)
    {
        // The override returns the resource names as a list in a 200 response.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Deletes the specified uploaded resource.
    *
    *
    * @param id  (required)
    * @return ResponseEntity<String>
    */
    @RequestMapping(value = "/spark/applications/resources/{id}",
        produces = "text/plain",
        method = RequestMethod.DELETE)
    ResponseEntity<String> sparkApplicationsResourcesIdDelete(@PathVariable("id") String id, HttpServletRequest request, HttpServletResponse response)
    {
        // The plain {id} pattern stops at a dot, so SparkApiController redeclares this mapping as
        // {id:.+} to keep extensions such as ".jar" in the id.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    /**
    * Uploads the specified file.
    *
    *
    * @param file  (required)
    * @return ResponseEntity<String>
    */
    @RequestMapping(value = "/spark/applications/resources",
        produces = "text/plain",
        method = RequestMethod.PUT)
    ResponseEntity<String> sparkApplicationsResourcesPut(@RequestPart("file") MultipartFile file, HttpServletRequest request, HttpServletResponse response)
    {
        // A request without a multipart part named file fails binding in Spring before any method
        // body runs.
        throw new UnsupportedOperationException("Not Implemented!");
    }
}
