/*
 * Configures Spring MVC for the web app: Jackson converters learn Scala types, static assets and
 * Swagger UI files are served, multipart uploads and JSP views are resolved, and an in-memory
 * HSQLDB data source is exposed under the name hsqldbBean.
 */
package com.mileren.newwebui.config;

import com.fasterxml.jackson.module.scala.DefaultScalaModule$;

import java.util.List;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

/**
 * The web app's one Spring context: MVC, the controllers, BeanConfigurations, UIWebSocketConfig,
 * SecurityConfig and SessionEventListener are all found by the scan.
 */
@Configuration
@EnableWebMvc
@ComponentScan({"com.mileren.newwebui", "com.mileren.manager.rest.api"})
public class WebMvcConfig implements WebMvcConfigurer {

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        for (HttpMessageConverter<?> converter : converters) {
            // Only the Jackson converters already in the list get the Scala module, through its
            // singleton instance MODULE$, so Scala values are written as JSON like Java ones.
            if (converter instanceof MappingJackson2HttpMessageConverter) {
                ((MappingJackson2HttpMessageConverter) converter).getObjectMapper().registerModule(DefaultScalaModule$.MODULE$);
            }
        }
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/assets/**").addResourceLocations("/assets/");
        // Swagger UI: the webjar's files, with the web app's own swagger-initializer.js first.
        registry.addResourceHandler("/v2/*.html", "/v2/*.js", "/v2/*.css", "/v2/*.png")
                .addResourceLocations("/v2/", "classpath:/META-INF/resources/webjars/swagger-ui/5.35.1/");
    }

    @Bean
    public StandardServletMultipartResolver multipartResolver() {
        // Uses the servlet container's own multipart support, which multipart requests such as the
        // tests' resource uploads need.
        return new StandardServletMultipartResolver();
    }

    @Bean
    public InternalResourceViewResolver viewResolver() {
        // A view name such as home resolves to /WEB-INF/views/home.jsp.
        return new InternalResourceViewResolver("/WEB-INF/views/", ".jsp");
    }

    /** The metrics database that the platform's HsqlDbReporter writes and the UI reads. */
    @Bean(name = "hsqldbBean")
    public DataSource hsqldbBean() {
        JDBCDataSource dataSource = new JDBCDataSource();
        // A mem: URL keeps the database only inside this JVM, so the reporter and the UI must run
        // in the same process, and the data is gone after a restart.
        dataSource.setUrl("jdbc:hsqldb:mem:metricsdb");
        dataSource.setUser("SA");
        return dataSource;
    }
}
