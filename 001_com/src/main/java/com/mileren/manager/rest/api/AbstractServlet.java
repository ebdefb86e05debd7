/*
 * Shared base for the REST controllers. It turns the service exceptions they throw into HTTP
 * statuses with a plain-text body, builds the RequestInfo that mutating calls pass to the
 * delegators, and reads the current user and credentials when security is on. @ExceptionHandler
 * methods on a controller's superclass apply to that controller, so every subclass gets these
 * mappings without declaring them. When several handlers match, Spring picks the one declared for
 * the closest exception type. The Exception.class fallback therefore answers only what no other
 * handler covers.
 */
package com.mileren.manager.rest.api;

import com.mileren.internal.utils.GsEnv;
import com.mileren.manager.rest.requests.RequestInfo;
import com.mileren.manager.rest.service.CopyDuringDeployException;
import com.mileren.manager.rest.service.CouldNotPerformOperationException;
import com.mileren.manager.rest.service.DeployException;
import com.mileren.manager.rest.service.IdNotFoundException;
import com.mileren.manager.rest.service.InvalidDatabaseQueryString;
import com.mileren.manager.rest.service.InvalidUsernameOrPassword;
import com.mileren.manager.rest.service.ResourceInUseException;
import com.mileren.manager.rest.service.TransportStatisticsNotAvailableException;
import com.mileren.manager.rest.service.UnableToChangePuInstancesNumberException;
import com.mileren.manager.rest.service.UnableToSubmitRequestException;
import com.mileren.manager.rest.service.VirtualMachineDetailsNotAvailableException;
import com.mileren.manager.rest.service.VirtualMachineStatisticsNotAvailableException;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

public class AbstractServlet {
	/**
	 * Named after this class, so warnings from the handlers of every subclass are logged under
	 * this one name.
	 */
	private final Logger logger = LoggerFactory.getLogger(AbstractServlet.class.getName());
	/**
	 * One Gson instance serves all requests; Gson instances are thread-safe, so sharing it needs
	 * no locking.
	 */
	private Gson gson = new Gson();

    /**
     * Parses into a raw Map, so nested objects come back as maps and every JSON number as a
     * Double. For example, {"n":3} yields n = 3.0, and callers must convert it.
     */
    Map stringToMap(String json){
        return gson.fromJson(json,Map.class);
    }

    @ExceptionHandler(IdNotFoundException.class)
    @ResponseBody
    public ResponseEntity<String> handleNotFound404(Exception e) {
        // This handler and the 423, 403, 409 and 503 handlers below send only e.getMessage() as
        // text/plain, so an exception with a null message produces a response with no body.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        return new ResponseEntity<String>(e.getMessage(),headers,HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(ResourceInUseException.class)
    @ResponseBody
    public ResponseEntity<String> ResourceInUseException423(Exception e) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        return new ResponseEntity<String>(e.getMessage(),headers,HttpStatus.LOCKED);
    }
    /**
     * Failures to get statistics, details or instance counts, and failed operations, all answer
     * 403 rather than 404 or 500.
     */
    @ExceptionHandler({UnableToChangePuInstancesNumberException.class, VirtualMachineDetailsNotAvailableException.class, TransportStatisticsNotAvailableException.class, VirtualMachineStatisticsNotAvailableException.class, CouldNotPerformOperationException.class})
	@ResponseBody
    public ResponseEntity<String> handleForbidden403(Exception e) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        return new ResponseEntity<String>(e.getMessage(),headers,HttpStatus.FORBIDDEN);
    }

	/**
	 * Bad credentials, a bad query string and deploy failures are all reported as 409 Conflict.
	 */
	@ExceptionHandler({InvalidUsernameOrPassword.class, InvalidDatabaseQueryString.class, CopyDuringDeployException.class, DeployException.class})
	@ResponseBody
	public ResponseEntity<String> invalidConflict409(Exception e) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		return new ResponseEntity<String>(e.getMessage(),headers,HttpStatus.CONFLICT);
	}

	@ExceptionHandler(UnableToSubmitRequestException.class)
	@ResponseBody
	public ResponseEntity<String> unableToSubmit503(Exception e) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		return new ResponseEntity<String>(e.getMessage(),headers,HttpStatus.SERVICE_UNAVAILABLE);
	}

	/**
	 * The body carries the exception's class and message, as the fallback below does, and the
	 * full exception is logged at warn.
	 */
	@ExceptionHandler(SQLException.class)
	@ResponseBody
	public ResponseEntity<String> handleSqlException(Exception e){
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		logger.warn("Caught sql exception",e);
		return new ResponseEntity<String>(e.toString(),headers,HttpStatus.INTERNAL_SERVER_ERROR);
	}

	@ExceptionHandler(Exception.class)
	@ResponseBody
	public ResponseEntity<String> handleGenericException(Exception e){
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		logger.warn("Caught generic exception",e);
		// For example, an IllegalStateException with message x is sent as its fully qualified
		// class name, a colon, a space and x.
		return new ResponseEntity<>(e.toString(),headers, HttpStatus.INTERNAL_SERVER_ERROR);
	}

    public RequestInfo createRequestInfo(HttpServletRequest request){
        String submittedFrom = request.getRemoteAddr();
        // A new SimpleDateFormat is made on each call, so that non-thread-safe class is never
        // shared between requests. The timestamp uses the server's default time zone.
        String submittedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        // Built only from scheme, server name and port, with /v2 appended to match the prefix the
        // controllers are mapped under. The request path and query string are left out.
        String url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/v2";
        // A request with no authenticated principal is recorded as submitted by anonymous.
        String submittedBy = request.getUserPrincipal() == null ? "anonymous" : request.getUserPrincipal().getName();
        return new RequestInfo(submittedBy,submittedFrom,submittedAt,url);
    }

    /**
     * Returns 202 with the given body and no headers, so Spring's message converters choose the
     * content type.
     */
    public ResponseEntity responseEntityAccepted(String body){
        return new ResponseEntity<String>(body,HttpStatus.ACCEPTED);
    }

	public String getUser(){
		String user = null;
		// Only the exact, case-sensitive string true enables the lookup. Because the literal is
		// the receiver, a null property value counts as disabled, and null is then returned.
		if ("true".equals(GsEnv.property("com.gs.security.enabled").get())) {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// Requires the security context to hold an Authentication whenever security is
			// enabled. The principal's toString() is what callers receive.
			user = authentication.getPrincipal().toString();
		}
		return user;
	}

	public String getCredentials(){
		String credentials = null;
		// Same gate as getUser: returns null unless the property is exactly true.
		if ("true".equals(GsEnv.property("com.gs.security.enabled").get())) {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// Returns the toString() of the stored credentials, so their value passes through as
			// text.
			credentials = authentication.getCredentials().toString();
		}
		return credentials;
	}
}
