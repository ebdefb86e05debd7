/*
 * Serves the environment-info request under the /v2 prefix by asking the injected InfoApiDelegator
 * for an EnvironmentInfo and returning it with status 200. The route comes from the overridden
 * infoGet declaration, because this override adds no mapping of its own.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.InfoApiDelegator;
import com.mileren.manager.rest.model.EnvironmentInfo;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/v2")
public class InfoApiController extends InfoApi {

    @Resource
    private InfoApiDelegator infoApiDelegator;

    @Override
    ResponseEntity<EnvironmentInfo> infoGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse){
        return ResponseEntity.ok(infoApiDelegator.infoGet());
    }

}
