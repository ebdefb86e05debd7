/*
 * Wraps a reflected method and the instance it runs on as an HTTP action.
 * execute(HttpServletRequest) checks the security system property and the caller's granted
 * authorities. It then builds the argument array in parameter order from path variables, query
 * parameters or the request body, invokes the method, and turns a String or Response result into a
 * ResponseEntity. Reflection failures become 403 or 400 responses. The parameters array must line
 * up index for index with the method's parameter types.
 */
package CustomRest;

import com.mileren.security.authorities.GridAuthority;
import com.mileren.security.authorities.MonitorAuthority;
import com.mileren.security.authorities.Privilege;
import com.mileren.security.authorities.RoleAuthority;
import com.mileren.security.authorities.SpaceAuthority;
import com.mileren.security.authorities.SystemAuthority;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.ralrario.admin.rest.Response;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.servlet.HandlerMapping;

public class CustomAction {
    private final Method method;
    private final Object instance;
    /**
     * Null means no privilege is required, so hasAuthority admits any authenticated, non-anonymous
     * caller.
     */
    private final Privilege privilege;
    /**
     * One descriptor per method parameter in declaration order; execute reads this array and the
     * method's parameter types with the same index.
     */
    private final CustomActionParameter[] parameters;

    public Privilege getPrivilege() {
        return privilege;
    }

    public CustomAction(Method method, Object instance, Privilege privilege, CustomActionParameter[] parameters) {
        this.method = method;
        this.instance = instance;
        this.privilege = privilege;
        this.parameters = parameters;
    }

    public CustomActionParameter[] getParameters() {
        return parameters;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Invokes with caller-supplied arguments. A result that is not a String, null included, yields
     * null rather than a response. Exceptions thrown by the target method arrive wrapped in
     * InvocationTargetException and map to 400.
     */
    public ResponseEntity<String> execute(Object[] args) {
        try {
            Object invoke = method.invoke(instance, args);
            if (!(invoke instanceof String))
                return null;
            return new ResponseEntity<String>((String) invoke, HttpStatus.OK);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new ResponseEntity<String>("Failed: " + e.toString(), HttpStatus.FORBIDDEN);
        } catch (InvocationTargetException e) {
            return new ResponseEntity<String>("Failed: " + e.toString(), HttpStatus.BAD_REQUEST);
        }
    }

    public ResponseEntity<String> execute(HttpServletRequest servletRequest) {
        try {
            // Boolean.getBoolean reads a JVM system property and is true only for the text "true",
            // ignoring case; otherwise every caller passes without an authority check.
            boolean isSecured = Boolean.getBoolean("com.gs.security.enabled");

            boolean hasAccess = !isSecured || hasAuthority();

            if (!hasAccess)
                return new ResponseEntity<>("Failed to process the request", HttpStatus.FORBIDDEN);
            //convert the param obj array
            List<Object> objectList = new ArrayList<>();
            // Spring's handler mapping stores the matched URI template variables under this
            // request attribute; the raw Map cast is unchecked.
            Map<String, String> pathVariables = (Map) servletRequest.getAttribute(
                    HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            Map<String, String[]> queryParams = servletRequest.getParameterMap();
            for (int i = 0; i < parameters.length; i++) {
                // Descriptors match method parameters by index, so the scanner must have produced
                // exactly one descriptor per parameter.
                Class<?> parameterType = method.getParameterTypes()[i];
                String name = parameters[i].getName();
                if (parameters[i].getIsPathParam()) {
                    String path = pathVariables.get(name);
                    // A missing path variable falls back to the @DefaultValue text, which is null
                    // when no default was declared.
                    String finalPath = path == null ? parameters[i].getDefaultValue() : path;
                    objectList.add(convertToClass(parameterType, finalPath));
                } else if (method.getParameterAnnotations()[i].length == 0) {
                    // The unannotated String of a POST action is the request's body.
                    objectList.add(FileCopyUtils.copyToString(servletRequest.getReader()));
                } else {
                    String[] param = queryParams.get(name);
                    // Only the first value of a repeated query parameter is used; for ?n=3&n=5
                    // this passes "3".
                    String finalParam = param == null ? parameters[i].getDefaultValue() : param[0];
                    objectList.add(convertToClass(parameterType, finalParam));
                }
            }
            // The list was filled in parameter order, so the array matches the method signature
            // positionally.
            Object[] objects = objectList.toArray(new Object[0]);
            Object invoke = method.invoke(instance, objects);
            if (invoke instanceof String)
                return new ResponseEntity<>((String) invoke, HttpStatus.OK);

            // A Response result keeps its own headers, entity and status code instead of the fixed
            // 200 used for String results.
            if (invoke instanceof Response) {
                Response response = (Response) invoke;
                HttpHeaders headers = new HttpHeaders();
                Map<String, String> responseHeaders = response.getHeaders();
                for (Map.Entry<String, String> stringStringEntry : responseHeaders.entrySet()) {
                    headers.add(stringStringEntry.getKey(), stringStringEntry.getValue());
                }
                // HttpStatus.valueOf throws IllegalArgumentException for a numeric code with no
                // matching enum constant.
                return new ResponseEntity<>(response.getEntity(), headers, HttpStatus.valueOf(response.getStatus()));
            }
            // Null and every other return type give 400, with the message naming the returned
            // class or null.
            return new ResponseEntity<>("Illegal response type " + (invoke == null ? null : invoke.getClass()), HttpStatus.BAD_REQUEST);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new ResponseEntity<String>("Failed: " + e.toString(), HttpStatus.FORBIDDEN);
        } catch (InvocationTargetException | IOException e) {
            return new ResponseEntity<String>("Failed: " + e.toString(), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Denies access for a null principal or an anonymous token. Otherwise an action without a
     * privilege is allowed, and for one with a privilege one granted authority string must equal
     * the full privilege name exactly.
     */
    public boolean hasAuthority() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        assert authentication.isAuthenticated();

        Object principal = authentication.getPrincipal();
        if (principal == null)
            return false;


        if (authentication instanceof AnonymousAuthenticationToken)
            return false;

        // Collecting to a Set reduces the check to a membership test on exact authority strings.
        Set<String> roles = authentication.getAuthorities().stream().map(e -> e.getAuthority()).collect(Collectors.toSet());

        if (privilege == null)
            return true;

        return roles.contains(getFullPrivilegeName(privilege));
    }

    /**
     * Replaces spaces with underscores, upper-cases the text using the default locale, and
     * prefixes the privilege family. For example, a GridPrivilege whose toString is "Provision pu"
     * becomes "GridPrivilege PROVISION_PU". Privileges of any other type get no prefix.
     */
    private String getFullPrivilegeName(Privilege privilege) {
        String privilegeName = privilege.toString().replaceAll(" ", "_").toUpperCase();
        if (privilege instanceof GridAuthority.GridPrivilege) {
            privilegeName = "GridPrivilege " + privilegeName;
        } else if (privilege instanceof MonitorAuthority.MonitorPrivilege) {
            privilegeName = "MonitorPrivilege " + privilegeName;
        } else if (privilege instanceof RoleAuthority.RolePrivilege) {
            privilegeName = "RolePrivilege " + privilegeName;
        } else if (privilege instanceof SpaceAuthority.SpacePrivilege) {
            privilegeName = "SpacePrivilege " + privilegeName;
        } else if (privilege instanceof SystemAuthority.SystemPrivilege) {
            privilegeName = "SystemPrivilege " + privilegeName;
        }
        return privilegeName;
    }

    public Object getInstance() {
        return instance;
    }

    /**
     * Converts text to a String, or to a parsed value for int, double, short, long, byte, float,
     * boolean and their wrappers; any other target type yields null. Numeric parses throw
     * NumberFormatException on malformed or null text. Boolean.parseBoolean returns false for
     * anything but "true", ignoring case, null included.
     */
    private Object convertToClass(Class<?> classParam, String param) {
        if (String.class.equals(classParam))
            return param;
        if (int.class.equals(classParam))
            return Integer.parseInt(param);

        if (Integer.class.equals(classParam))
            return Integer.parseInt(param);

        if (Double.class.equals(classParam))
            return Double.parseDouble(param);

        if (double.class.equals(classParam))
            return Double.parseDouble(param);

        if (Short.class.equals(classParam))
            return Short.parseShort(param);
        if (short.class.equals(classParam))
            return Short.parseShort(param);
        if (Long.class.equals(classParam))
            return Long.parseLong(param);
        if (long.class.equals(classParam))
            return Long.parseLong(param);
        if (byte.class.equals(classParam))
            return Byte.parseByte(param);
        if (Byte.class.equals(classParam))
            return Byte.parseByte(param);
        if (Float.class.equals(classParam))
            return Float.parseFloat(param);
        if (float.class.equals(classParam))
            return Float.parseFloat(param);
        if (Boolean.class.equals(classParam))
            return Boolean.parseBoolean(param);
        if (boolean.class.equals(classParam))
            return Boolean.parseBoolean(param);
        return null;
    }


}
