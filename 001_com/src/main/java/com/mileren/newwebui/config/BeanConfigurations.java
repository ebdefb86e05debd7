/*
 * Builds the REST layer of the UI. Three shared objects (an admin, a request manager and a
 * resource manager) are created as fields when the configuration is instantiated. Each bean method
 * wraps new service objects built from those fields in a delegator. It also scans the classpath
 * for custom actions and registers each one with Spring's handler mapping as a JSON endpoint for
 * its HTTP method, so those routes exist without controller classes.
 */
package com.mileren.newwebui.config;

import CustomRest.CustomAction;
import CustomRest.CustomActionReflectionScanner;
import CustomRest.CustomActionsManager;

import com.mileren.internal.utils.Singletons;
import com.mileren.manager.rest.delegators.HostApiDelegator;
import com.mileren.manager.rest.delegators.InfoApiDelegator;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.delegators.KubernetesApiDelegator;
import com.mileren.manager.rest.delegators.PuApiDelegator;
import com.mileren.manager.rest.delegators.RequestApiDelegator;
import com.mileren.manager.rest.delegators.SpaceApiDelegator;
import com.mileren.manager.rest.delegators.SparkApiDelegator;
import com.mileren.manager.rest.requests.simple.SimpleRequestManager;
import com.mileren.manager.rest.resources.simple.SimpleResourceManager;
import com.mileren.manager.rest.service.DbService;
import com.mileren.manager.rest.service.HostService;
import com.mileren.manager.rest.service.InfoService;
import com.mileren.manager.rest.service.InternalService;
import com.mileren.manager.rest.service.KubernetesService;
import com.mileren.manager.rest.service.PuService;
import com.mileren.manager.rest.service.RequestService;
import com.mileren.manager.rest.service.SpaceService;
import com.mileren.manager.rest.service.SparkService;
import com.mileren.manager.rest.util.HsqlDelegator;
import com.mileren.manager.rest.util.RestAdmin;
import com.mileren.start.SystemLocations;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.ralrario.admin.internal.admin.DefaultAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
public class BeanConfigurations {
    private static Logger _logger = LoggerFactory.getLogger(BeanConfigurations.class.getName());
    /**
     * Field initializers run in declaration order, so admin is set before the two managers are
     * built and before any bean method reads it.
     */
    private DefaultAdmin admin = initAdmin();
    private SimpleRequestManager requestManager = initRequestManager();
    private SimpleResourceManager resourceManager = initResourcesManager();
    @Autowired
    private RequestMappingHandlerMapping requestMappingHandlerMapping;

    @Bean
    public HostApiDelegator hostApiDelegator() {
        // Each bean method constructs its own service instances, so services in different
        // delegators are separate objects that share only the three fields.
        return new HostApiDelegator(new HostService(admin, requestManager));
    }

    @Bean
    public InfoApiDelegator infoApiDelegator() {
        return new InfoApiDelegator(new InfoService(admin));
    }

    @Bean
    public KubernetesApiDelegator kubernetesApiDelegator() {
        return new KubernetesApiDelegator(new KubernetesService(admin, resourceManager, requestManager));
    }

    @Bean
    public PuApiDelegator puApiDelegator() {
        return new PuApiDelegator(new PuService(admin, resourceManager, requestManager));
    }

    @Bean
    public RequestApiDelegator requestApiDelegator() {
        return new RequestApiDelegator(new RequestService(requestManager));
    }

    @Bean
    public SpaceApiDelegator spaceApiDelegator() {
        return new SpaceApiDelegator(new SpaceService(admin, requestManager));
    }

    @Bean
    public SparkApiDelegator sparkApiDelegator() {
        return new SparkApiDelegator(new SparkService(resourceManager, requestManager));
    }
    @Bean
    public HsqlDelegator hsqlDelegator() {
        // This delegator and the internal one below each get their own HostService,
        // InternalService and DbService instances, not shared ones.
        return new HsqlDelegator(new HostService(admin, requestManager),
                new InternalService(admin, resourceManager, requestManager),
                new DbService(admin, resourceManager));
    }


    @Bean
    public InternalApiDelegator internalApiDelegator() {
        return new InternalApiDelegator(new HostService(admin, requestManager),
                new InternalService(admin, resourceManager, requestManager),
                new DbService(admin, resourceManager),
                new PuService(admin, resourceManager, requestManager));
    }

    private DefaultAdmin initAdmin() {
        String SHARED_ADMIN_KEY = "xap.rest.admin";
        RestAdmin newAdmin = new RestAdmin();
        // The identity check decides ownership. When putIfAbsent hands back newAdmin, this call
        // starts it with begin; otherwise the admin already held under the key is used and
        // newAdmin is closed without ever being started.
        admin = (DefaultAdmin) Singletons.putIfAbsent(SHARED_ADMIN_KEY, newAdmin);
        if (admin == newAdmin) {
            _logger.debug("Initializing new Admin (UIII)");
            admin.begin();
        } else {
            _logger.debug("Using existing Admin (UIII)");
            newAdmin.close();
        }
        return admin;
    }


    private SimpleRequestManager initRequestManager() {
        // Limits come from system properties and fall back to 1000 and 100000 when a property is
        // unset or is not an integer.
        Integer DEFAULT_MAX_PENDING_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-running-requests", 1000);
        Integer DEFAULT_MAX_COMPLETED_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-completed-requests", 100000);
        return new SimpleRequestManager(DEFAULT_MAX_PENDING_REQUESTS, DEFAULT_MAX_COMPLETED_REQUESTS);
    }

    private SimpleResourceManager initResourcesManager() {
        return new SimpleResourceManager(
                SystemLocations.singleton().work("RESTresources").toFile(),
                SystemLocations.singleton().work("sparkRESTApplications").toFile());
    }

    @Bean
    public CustomActionsManager customActionsManager() {
        CustomActionsManager customActionsManager = new CustomActionsManager();
        CustomActionReflectionScanner scanner = new CustomActionReflectionScanner(customActionsManager, admin);
        // Scanning must finish before the four generateMethods calls, because routes are built
        // from the action maps as they stand at that moment.
        scanner.scanClasspath();
        scanner.loggings();
        generateMethods(customActionsManager.getGetActions(), RequestMethod.GET);
        generateMethods(customActionsManager.getPostActions(), RequestMethod.POST);
        generateMethods(customActionsManager.getDeleteActions(), RequestMethod.DELETE);
        generateMethods(customActionsManager.getPutActions(), RequestMethod.PUT);
        return customActionsManager;
    }

    /**
     * Each map key is the URL path and each value is the handler object. For example, "/custom/x"
     * in the GET map becomes a GET route that produces application/json and calls
     * execute(HttpServletRequest) on that action.
     */
    private void generateMethods(Map<String, CustomAction> actionMap, RequestMethod requestMethod) {
        for (Map.Entry<String, CustomAction> entry : actionMap.entrySet()) {
            RequestMappingInfo requestMappingInfo = RequestMappingInfo.paths(entry.getKey())
                    .methods(requestMethod)
                    .produces("application/json")
                    .build();
            try {
                requestMappingHandlerMapping
                        .registerMapping(requestMappingInfo, entry.getValue(),
                                CustomAction.class.getDeclaredMethod("execute", HttpServletRequest.class));
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }
}
