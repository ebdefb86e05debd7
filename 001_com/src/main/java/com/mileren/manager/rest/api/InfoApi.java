/*
 * Declares GET /info returning EnvironmentInfo. Its body only throws
 * UnsupportedOperationException, so unless a subclass overrides it, AbstractServlet's generic
 * handler answers 500 with the exception's class name and message.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.model.EnvironmentInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class InfoApi extends AbstractServlet {

    /**
     * @return An object containing information about the environment
     */
    @RequestMapping(value = "/info",
            method = RequestMethod.GET)
    ResponseEntity<EnvironmentInfo> infoGet( HttpServletRequest servletRequest,
                                             HttpServletResponse servletResponse) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

}
