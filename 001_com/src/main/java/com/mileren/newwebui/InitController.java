/*
 * Serves the browser entry points of the web UI: a login view, a JSON summary of whether security
 * is on and which authorities the current user holds, and a catch-all GET that renders the index
 * view for client-side routes. The summary and the catch-all both read the system property
 * com.gs.security.enabled on every request, so a change to it affects later calls. The catch-all
 * also uses that flag to set the session's idle limit.
 */
package com.mileren.newwebui;

import com.mileren.internal.version.PlatformVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class InitController {

    private Logger  _logger = LoggerFactory.getLogger(getClass().getName());

    @RequestMapping(value = "/login", method = {RequestMethod.POST, RequestMethod.GET})
    public String login(HttpServletRequest request, ModelMap model) {
        if(_logger.isDebugEnabled()) {
            _logger.debug("---login method---");
        }
        return "login";
    }

    @RequestMapping(value = "/logindetails", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> logindetails(HttpServletRequest request) {
        Map<String, Object> securityDetails = new HashMap<String, Object>();
        // Starts as an empty list, so a request with no authentication yields an empty authorities
        // array instead of failing on a null collection.
        Collection<? extends GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        if(SecurityContextHolder.getContext().getAuthentication() != null){
            authorities = SecurityContextHolder.getContext().getAuthentication().getAuthorities();
        }
        List<String> returnedAuthorities = new ArrayList<String>();
        authorities.forEach(authority -> returnedAuthorities.add(authority.getAuthority()));
        // parseBoolean yields false when the property is unset or holds anything other than "true"
        // in any letter case.
        Boolean isSecured = Boolean.parseBoolean(System.getProperty("com.gs.security.enabled"));
        securityDetails.put("secured", isSecured);
        securityDetails.put("authorities",returnedAuthorities);
        return securityDetails;
    }

    /**
     * The lookahead rejects any first segment that is empty or starts with index.html, ui-events,
     * v2 or assets. So "/hosts/h1" renders the index view, while "/v2/api-docs" and "/ui-events"
     * reach their own handlers; paths deeper than four segments do not match here.
     */
    @RequestMapping(
            value = {"/",
                     "/{path:^(?!index\\.html|ui-events|v2|assets|$).*}",
                     "/{path:^(?!index\\.html|ui-events|v2|assets|$).*}/{path2:.*}",
                     "/{path:^(?!index\\.html|ui-events|v2|assets|$).*}/{path2:.*}/{path3:.*}",
                     "/{path:^(?!index\\.html|ui-events|v2|assets|$).*}/{path2:.*}/{path3:.*}/{path4:.*}"},
            method = RequestMethod.GET,
            produces = {"text/html;charset=UTF-8"})
    public String start(HttpSession session, HttpServletRequest request, HttpServletResponse response, ModelMap model) {
        if(_logger.isDebugEnabled()) {
            _logger.debug("---Start method---");
        }
        Boolean isSecured = Boolean.parseBoolean(System.getProperty("com.gs.security.enabled"));
        String timeout = System.getProperty("com.gs.ops-manager.session.timeoutInMinutes");
        if (timeout == null) {
            timeout = "60";
        }
        // The property is in minutes and the session API takes seconds, so the default "60" gives
        // 3600; a non-numeric value makes parseInt throw.
        int maxTimeout = Integer.parseInt(timeout)*60;
        if (!isSecured) {
            // A negative interval tells the servlet container never to expire the session.
            maxTimeout = -1;
        }
        session.setMaxInactiveInterval(maxTimeout);
        response.setContentType("text/html;charset=UTF-8");
        model.addAttribute("productVersion", PlatformVersion.getVersion());
        return "index";
    }
}
