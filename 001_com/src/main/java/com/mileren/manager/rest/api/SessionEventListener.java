/*
 * When an HTTP session ends, looks up InternalApiDelegator from the application context and has it
 * delete the proxy logout session stored under that session's id.
 */
package com.mileren.manager.rest.api;

import com.mileren.manager.rest.delegators.InternalApiDelegator;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class SessionEventListener extends HttpSessionEventPublisher {
    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        InternalApiDelegator internalApiDelegator = BeanUtil.getBean(InternalApiDelegator.class);
        internalApiDelegator.deleteProxyLogoutSession(session.getId());
    }
}
