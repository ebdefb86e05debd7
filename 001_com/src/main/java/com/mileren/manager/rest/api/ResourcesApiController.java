/*
 * Serves deployment files for download through two GET endpoints under /v2. Each endpoint asks a
 * delegator to resolve the requested name to a File, wraps that file in a FileSystemResource and
 * returns it with 200 OK. The response carries an attachment Content-Disposition header and a
 * content type guessed from the file's name. Processing-unit resources come from PuApiDelegator
 * and Spark application resources from SparkApiDelegator; apart from that the two methods follow
 * the same steps.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.PuApiDelegator;
import com.mileren.manager.rest.delegators.SparkApiDelegator;

import java.io.File;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Resources api
 *
 */
@Controller
@RequestMapping("/v2")
public class ResourcesApiController extends AbstractServlet {

    @Resource
    private PuApiDelegator puApiDelegator;
    @Resource
    private SparkApiDelegator sparkApiDelegator;

    /**
     * The {name:.+} pattern keeps the dot and extension in the path variable, so a request for
     * "app.jar" binds "app.jar" rather than having Spring's suffix matching cut it to "app".
     */
    @RequestMapping(value = "/resources/{name:.+}",
        method = RequestMethod.GET)
    @ResponseBody
    ResponseEntity<FileSystemResource> pusResourcesGet(@PathVariable String name, HttpServletRequest request, HttpServletResponse response) {
        File deploymentResource = puApiDelegator.getDeploymentResource(name);
        FileSystemResource fileResource = new FileSystemResource(deploymentResource);
        // The container maps the extension of the resolved file, not of the requested name, to a
        // MIME type, and returns null for an extension it does not know.
        String mimeType = request.getServletContext().getMimeType(deploymentResource.getName());
        if(mimeType == null){
            // An unknown extension, such as "app.xyz", falls back to the Java archive type.
            mimeType = "application/java-archive";
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        // The download name offered to the client is the requested name as given in the path.
        responseHeaders.add("Content-Disposition", "attachment; filename=" + name);
        responseHeaders.setContentType(MediaType.valueOf(mimeType));
        return new ResponseEntity<FileSystemResource>(fileResource,responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(value = "/spark-applications/{name:.+}",
                    method = RequestMethod.GET)
    @ResponseBody
    ResponseEntity<FileSystemResource> pusResourcesSparkGet(@PathVariable String name, HttpServletRequest request, HttpServletResponse response) {
        // Same steps as pusResourcesGet; only the delegator that resolves the name differs.
        File deploymentResource = sparkApiDelegator.sparkApplicationsResourceGet(name);
        FileSystemResource fileResource = new FileSystemResource(deploymentResource);
        String mimeType = request.getServletContext().getMimeType(deploymentResource.getName());
        if(mimeType == null){
            mimeType = "application/java-archive";
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Content-Disposition", "attachment; filename=" + name);
        responseHeaders.setContentType(MediaType.valueOf(mimeType));
        return new ResponseEntity<FileSystemResource>(fileResource,responseHeaders, HttpStatus.OK);
    }

}
