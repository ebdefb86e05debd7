/*
 * Serves the API description as JSON, read from the classpath file swagger.json and trimmed to the
 * current settings, and redirects /v2 to the bundled documentation page. When security is off, the
 * three security sections are dropped. Unless com.gs.expose.internal.api is exactly "true", every
 * path starting with /internal is removed.
 */
package com.mileren.newwebui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class SwaggerController {

    /**
     * Read once when the controller is created, so later changes to the property are not seen
     * here; Boolean.getBoolean is false when the property is unset.
     */
    private final boolean isSecured = Boolean.getBoolean("com.gs.security.enabled");

    @RequestMapping(
            value = {"/v2/api-docs"},
            method = RequestMethod.GET,
            produces = {"application/json"})
    public ResponseEntity<Map> getSwaggerJSON() {
        String result = null;
        try (InputStream resource = getClass().getResourceAsStream("/swagger.json")) {
            result = IOUtils.toString(resource, String.valueOf(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject object = new JSONObject(result);
        if(!isSecured) {
            object.remove("security");
            object.remove("securityDefinitions");
            object.remove("securityRequirement");
        }

        String enable_internal_api = System.getProperty("com.gs.expose.internal.api");
        if (!"true".equals(enable_internal_api)) {
            removeInternalMethods(object);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // toMap turns the JSON tree into plain maps and lists, which Spring serialises back to
        // JSON for the response.
        return new ResponseEntity<>(object.toMap(), httpHeaders, HttpStatus.OK);
    }

    @RequestMapping(value = "/v2", method = RequestMethod.GET)
    public String getSwaggerIndex() {
        return "redirect:/v2/index.html";
    }

    private void removeInternalMethods(JSONObject object) {
        JSONObject paths = object.getJSONObject("paths");
        // Iterates a separate map built by toMap, so removing keys from paths inside the loop does
        // not disturb the iteration.
        Map<String, Object> stringObjectMap = paths.toMap();
        for (Map.Entry<String, Object> stringObjectEntry : stringObjectMap.entrySet()) {
            // A prefix test, so "/internalx" is removed as well as "/internal/hosts".
            if (stringObjectEntry.getKey().startsWith("/internal")) {
                paths.remove(stringObjectEntry.getKey());
            }
        }
        object.put("paths", paths.toMap());
    }
}
