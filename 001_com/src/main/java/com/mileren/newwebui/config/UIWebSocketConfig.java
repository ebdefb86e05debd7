/*
 * Registers a WebSocket endpoint at /ui-events whose handshake uses Jetty's upgrade strategy with
 * a server-side policy. The handler bean is created only after the bean named hsqldbBean.
 */
package com.mileren.newwebui.config;

import com.mileren.newwebui.websockets.handlers.WebSocketSessionHandler;

import org.eclipse.jetty.websocket.api.WebSocketBehavior;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.jetty.JettyRequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@Configuration
@EnableWebSocket
public class UIWebSocketConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // InitController's catch-all mapping excludes /ui-events, so WebSocket upgrade requests on
        // this path reach this handler.
        registry.addHandler(webSocketHandler(), "/ui-events").setHandshakeHandler(handshakeHandler());
    }

    @Bean
    DefaultHandshakeHandler handshakeHandler() {

        WebSocketPolicy policy = new WebSocketPolicy(WebSocketBehavior.SERVER);
        // The idle timeout is in milliseconds, so a connection with no traffic for 20 seconds is
        // closed.
        policy.setIdleTimeout(20000);

        return new DefaultHandshakeHandler(
                new JettyRequestUpgradeStrategy(policy));
    }

    @Bean
    @DependsOn("hsqldbBean")
    WebSocketSessionHandler webSocketHandler() {
        return new WebSocketSessionHandler();
    }
}
