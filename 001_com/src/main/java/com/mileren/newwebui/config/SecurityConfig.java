package com.mileren.newwebui.config;

import com.mileren.newwebui.security.AuthProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

/**
 * Form login on /login (and basic authentication, which swagger.json declares for the REST API)
 * through the grid's users when com.gs.security.enabled is true; everything is permitted otherwise.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        if (!Boolean.parseBoolean(System.getProperty("com.gs.security.enabled"))) {
            http.csrf().disable();
            http.authorizeRequests().anyRequest().permitAll();
            return http.build();
        }
        ProviderManager authenticationManager = new ProviderManager(new AuthProvider());
        // AbstractServlet.getCredentials reads the password from the authentication.
        authenticationManager.setEraseCredentialsAfterAuthentication(false);
        // A signed-in session's changes carry the token of the XSRF-TOKEN cookie; API clients that
        // send their own Authorization header need none.
        http.csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                .ignoringRequestMatchers(request -> request.getHeader("Authorization") != null);
        http.authenticationManager(authenticationManager)
                .authorizeRequests().antMatchers("/login", "/logindetails", "/assets/**").permitAll()
                .anyRequest().authenticated()
                .and().formLogin().loginPage("/login").defaultSuccessUrl("/", true)
                .and().httpBasic()
                .and().logout();
        return http.build();
    }
}
