/*
 * Finds plugin classes annotated with CustomManagerResource in a plugin jar directory and
 * instantiates each one. It injects the Admin into its @Context fields and validates every GET,
 * POST, PUT and DELETE method's path, parameters and annotations. Each valid method is registered
 * as a CustomAction in the manager's map for its verb, keyed by the joined class and method path.
 * Validation problems are thrown as CRCException and recorded as manager warnings instead of
 * aborting the scan. The constructor resolves the plugin URLs once. scanClasspath then loads each
 * candidate through a plugin class loader installed as the thread context loader and passes it to
 * scan.
 */
package CustomRest;

import com.mileren.classloader.CustomURLClassLoader;
import com.mileren.security.authorities.Privilege;
import com.mileren.start.ClasspathBuilder;
import com.mileren.start.SystemLocations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.ralrario.admin.Admin;
import org.ralrario.admin.rest.CustomManagerResource;
import org.ralrario.admin.rest.PrivilegeRequired;
import org.ralrario.admin.rest.Response;
import org.ralrario.admin.rest.RestPrivileges;
import org.ralrario.core.util.ClasspathScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class CustomActionReflectionScanner {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final CustomActionsManager actionsManager;
    private final Path pluginsPath;
    /**
     * Jar URLs under pluginsPath, computed once at construction; empty when URL conversion failed.
     */
    private final URL[] pluginsUrls;
    private final Admin admin;


    public CustomActionReflectionScanner(CustomActionsManager actionsManager, Admin admin) {
        this.actionsManager = actionsManager;
        this.admin = admin;
        Path managerPath = SystemLocations.singleton().libPlatform("manager");
        // The system property overrides the default, which is the plugins folder under the
        // manager's platform lib directory.
        pluginsPath = Paths.get(System.getProperty("com.gs.manager.rest.plugins.path", managerPath.resolve("plugins").toString()));
        pluginsUrls = toUrls(new ClasspathBuilder().appendJars(pluginsPath));
    }

    /**
     * Logs the number of registered actions per verb; each label is followed directly by its count
     * with no separator.
     */
    public void loggings()
    {
        logger.info("getGetActions" + String.valueOf(actionsManager.getGetActions().size()));
        logger.info("getDeleteActions" + String.valueOf(actionsManager.getDeleteActions().size()));
        logger.info("getPostActions" + String.valueOf(actionsManager.getPostActions().size()));
        logger.info("getPutActions" + String.valueOf(actionsManager.getPutActions().size()));
    }

    public void scanClasspath() {
        logger.info("Scanning for @" + CustomManagerResource.class.getSimpleName() + " implementations in " + pluginsPath);
        // The scan reads annotation metadata from the plugin URLs only, so candidates hold class
        // names, not loaded classes.
        Set<BeanDefinition> candidates = new ClasspathScanner().urls(pluginsUrls).include(new AnnotationTypeFilter(
                CustomManagerResource.class)).scan();
        logger.info("Scan completed: candidates=" + candidates.size());

        final ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        // Installed as the context class loader so that the loadClass call below, and
        // context-loader lookups made by plugin code, see the plugin jars.
        final CustomURLClassLoader classLoader = new CustomURLClassLoader("plugins", pluginsUrls, origClassLoader);
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            for (BeanDefinition candidate : candidates) {
                logger.info("Scanning " + candidate.getBeanClassName());

                // The catch is per candidate, so one class failing to load or instantiate does not
                // stop the remaining candidates.
                try {
                    scan(Thread.currentThread().getContextClassLoader().loadClass(candidate.getBeanClassName()));

                } catch (Exception e) {
                    logger.error("Failed to activate " + candidate.getBeanClassName() + ": " + e.toString(), e);
                }
            }
        } finally {
            // Restores the caller's loader even if scanning throws.
            Thread.currentThread().setContextClassLoader(origClassLoader);
        }

    }

    /**
     * On MalformedURLException it returns an empty array, so the later scan finds no candidates.
     */
    private static URL[] toUrls(ClasspathBuilder classpathBuilder) {
        try {
            return classpathBuilder.toURLsArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new URL[0];
        }
    }

    /**
     * Classes without CustomManagerResource are ignored, since this public method can be called
     * directly. newInstance needs an accessible no-argument constructor. A failed field injection
     * is only recorded as a warning, and the methods are still registered.
     */
    public void scan(Class c) throws InstantiationException, IllegalAccessException {
        if (c.getAnnotation(CustomManagerResource.class) != null) {
            Object instance = c.newInstance();

            //iterate over the fields of the instance
            try {
                scanFields(instance);
            } catch (CRCException e) {
                actionsManager.getWarningActions().add(e.getMessage());
            }
            // iterate over the methods
            for (Method m : c.getMethods()) {
                // A method carrying several verb annotations is registered in each matching map. A
                // CRCException for one verb skips the remaining verbs of that method, because one
                // catch wraps all four checks.
                try {
                    if (m.getAnnotation(GET.class) != null) {
                        toCustomAction(m, instance, actionsManager.getGetActions());
                    }
                    if (m.getAnnotation(POST.class) != null) {
                        toCustomAction(m, instance, actionsManager.getPostActions());
                    }
                    if (m.getAnnotation(PUT.class) != null) {
                        toCustomAction(m, instance, actionsManager.getPutActions());
                    }
                    if (m.getAnnotation(DELETE.class) != null) {
                        toCustomAction(m, instance, actionsManager.getDeleteActions());
                    }
                } catch (CRCException e) {
                    actionsManager.getWarningActions().add(e.getMessage());
                }
            }
            // The warning list belongs to the manager and is shared by every scanned class, so
            // this logs warnings accumulated from earlier classes too.
            if (actionsManager.getWarningActions().isEmpty())
                logger.info("Scan completed, no warnings");
            else
                logger.info("Scan completed, warnings are: " + Arrays.toString(actionsManager.getWarningActions().toArray()));
        }
    }


    private void scanFields(Object instance) throws IllegalAccessException, CRCException {

        for (Field field : instance.getClass().getDeclaredFields()) {
            if (field.getAnnotation(Context.class) != null) {
                if (field.getType() != Admin.class) {
                    throw new CRCException(instance.getClass().getName() + " - unsupported type for @Context " + field.getName() + " (must be of type Admin)");
                }
                field.setAccessible(true);
                field.set(instance, admin);
            }
        }
    }

    /**
     * Validates the path and annotations, builds one descriptor per parameter, matches path
     * placeholders and rejects a duplicate path. The map is changed only after all of these checks
     * pass.
     */
    private void toCustomAction(Method m, Object instance, Map<String, CustomAction> actionsMap) throws IllegalAccessException, InstantiationException, CRCException {

        validPathExistOnMethodOrClass(instance, m);
        validAnnotations(instance, m);

        Privilege privilege = null;

        //handle 2 possibilities for @Path
        String path = concatPath(instance.getClass().getAnnotation(javax.ws.rs.Path.class), m.getAnnotation(javax.ws.rs.Path.class));


        Annotation[][] parametersAnnotations = m.getParameterAnnotations();
        CustomActionParameter[] paramDescs = new CustomActionParameter[parametersAnnotations.length];

        ArrayList<String> pathParamslist = new ArrayList<>();
        ArrayList<String> paramsList = new ArrayList<>();

        for (int i = 0; i < paramDescs.length; i++) {
            CustomActionParameter custemparameter = toCustomParameter(parametersAnnotations[i], pathParamslist, m.getParameterTypes()[i], m, instance);
            // Names must be unique across all parameters, path and query alike. For example, two
            // unannotated POST String parameters, both named body, are rejected.
            if (paramsList.contains(custemparameter.getName()))
                throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - @QueryParam '" + custemparameter.getName() + "' is defined more than once");
            paramDescs[i] = custemparameter;
            paramsList.add(custemparameter.getName());
        }

        // This runs after every parameter is processed, because pathParamslist is filled by
        // toCustomParameter.
        pathParamValidation(path, instance, m, pathParamslist);


        PrivilegeRequired privilegeAnnotation = m.getAnnotation(PrivilegeRequired.class);
        if (privilegeAnnotation != null) {
            RestPrivileges restPrivileges = privilegeAnnotation.value();
            privilege = restPrivileges.getPrivilege();
        }
        // A path is unique only within one verb's map, so GET and POST may both register /items.
        if (actionsMap.containsKey(path)) {
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - duplicate path, path already exist: " + path);
        }
        actionsMap.put(path, new CustomAction(m, instance, privilege, paramDescs));


    }

    private void pathParamValidation(String path, Object instance, Method m, ArrayList pathParamslist) throws CRCException {
        Matcher pathparamsMatcher = Pattern.compile("\\{(.*?)\\}").matcher(path);

        // With no placeholders at all, any declared path param is an error.
        if (!pathparamsMatcher.find()) {
            //no pathParam in path
            if (!pathParamslist.isEmpty())
                throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - one or more of the path params "
                        + pathParamslist.toString() + " is not included in the path '" + path + "'");
        }

        // The first find already consumed a match, so the matcher is reset to collect every
        // placeholder from the start.
        pathparamsMatcher = pathparamsMatcher.reset();
        ArrayList<String> placeholders = new ArrayList<>();
        while (pathparamsMatcher.find()) {
            String group = pathparamsMatcher.group(1);
            placeholders.add(group);
            if (pathParamslist.isEmpty() || !pathParamslist.contains(group)) {
                throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - there is no @PathParam with the name: " + group);
            }
        }
        if (!placeholders.containsAll(pathParamslist))
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - one or more of the path params "
                    + pathParamslist.toString() + " is not included in the path '" + path + "'");
    }

    /**
     * Accepts only methods whose declared return type is exactly String or Response.
     */
    private boolean validReturnTypeIsResponseOrString(Object instance, Method m) throws CRCException {
        if (m.getReturnType() != String.class && m.getReturnType() != Response.class)
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - returns unsupported type, only String and Response are allowed");
        return true;
    }

    /**
     * The path may come from the class, the method or both; with neither, the action would have no
     * key.
     */
    private boolean validPathExistOnMethodOrClass(Object instance, Method m) throws CRCException {
        javax.ws.rs.Path classPath = instance.getClass().getAnnotation(javax.ws.rs.Path.class);
        javax.ws.rs.Path methodPath = m.getAnnotation(javax.ws.rs.Path.class);
        //there are 2 possible options for annotation the Path
        if (classPath == null && methodPath == null) {
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - missing @Path");
        }
        return true;
    }

    /**
     * Every annotation on every parameter must be QueryParam, PathParam or DefaultValue.
     * Parameters with no annotations pass here and are judged in toCustomParameter.
     */
    private boolean validAnnotations(Object instance, Method m) throws CRCException {
        int count = m.getParameterTypes().length;
        Annotation[][] annotations = m.getParameterAnnotations();
        if (count != annotations.length)
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - all method parameters must have @ContextParams");
        for (Annotation[] ann : annotations) {
            for (Annotation anno : ann) {
                anno.toString();
                // Annotation types are compared by class name, not by Class identity.
                if (!(anno.annotationType().getName().equals(QueryParam.class.getName()) || anno.annotationType().getName().equals(PathParam.class.getName()) || anno.annotationType().getName().equals(DefaultValue.class.getName()))) {
                    throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - contains one or more parameters with unsupported JAX annotation");
                }
            }
        }
        return true;
    }

    /**
     * If a parameter has both QueryParam and PathParam, the one later in the array decides the
     * descriptor, but a PathParam name is still added to pathParamslist.
     */
    private CustomActionParameter toCustomParameter(Annotation[] parameterAnnotations, ArrayList pathParamslist, Class<?> m, Method method, Object instance) throws CRCException {
        CustomActionParameter customActionParameter = null;
        String defaultValue = null;
        if (parameterAnnotations.length == 0) {
            // An unannotated String on a POST method is named body and is not a path parameter;
            // CustomAction.execute recognizes it by the empty annotation array, not by the name.
            if (m.equals(String.class) && method.getAnnotation(POST.class) != null) {
                //not annotated parameter with POST method consider as post body
                return new CustomActionParameter("body", false);
            }
            throw new CRCException(instance.getClass().getName() + "#" + method.getName() + " - contains one or more parameters without JAX annotation. Unannotated parameter is supported only for POST methods.");
        }
        for (Annotation annotation : parameterAnnotations) {
            if (annotation instanceof QueryParam)
                customActionParameter = new CustomActionParameter(((QueryParam) annotation).value(), false);
            else if (annotation instanceof PathParam) {
                String pathParamValue = ((PathParam) annotation).value();
                pathParamslist.add(pathParamValue);
                customActionParameter = new CustomActionParameter(pathParamValue, true);
            } else if (annotation instanceof DefaultValue) {
                defaultValue = ((DefaultValue) annotation).value();
            }
        }
        if (customActionParameter == null)
            throw new CRCException(instance.getClass().getName() + "#" + method.getName() + " - contains one or more parameters with @DefaultValue but without @QueryParam or @PathParam");
        // The default stays null when no @DefaultValue is present.
        customActionParameter.setDefaultValue(defaultValue);
        return customActionParameter;
    }

    /**
     * Drops one trailing slash from the base and makes sure a non-empty suffix starts with one.
     * For example, "/api/" and "items" give "/api/items", a base of "/api" with no suffix gives
     * "/api", and a suffix of "x" with no base gives "/x".
     */
    private String concatPath(javax.ws.rs.Path basePath, javax.ws.rs.Path suffixPath) {
        String p1 = basePath != null ? basePath.value() : "";
        p1 = p1.endsWith("/") ? p1.substring(0, p1.length() - 1) : p1;
        String p2 = suffixPath != null ? suffixPath.value() : "";
        p2 = p2.isEmpty() || p2.startsWith("/") ? p2 : "/" + p2;
        return p1 + p2;
    }


}
