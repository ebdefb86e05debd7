/*
 * Sends JSON requests to the gsctl-api server under one base url and decodes the replies with a
 * single Gson. Every request passes through token(), which adds the X-Nomad-Token header when the
 * variable is set. Every reply passes through decode(), which turns any code other than 200 into
 * an exception. waitForStatusUpdate polls status/<id> once a second until the request reaches
 * SUCCESS or ERROR.
 */
package org.ralrario.admin.rest.gsctl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mileren.gsctl.server.Status;
import com.mileren.gsctl.server.exceptions.BadRequestException;
import com.mileren.gsctl.server.exceptions.HttpStatusException;
import com.mileren.gsctl.server.exceptions.StatusException;
import com.mileren.gsctl.server.service.ResourcesResponse;
import com.mileren.gsctl.server.service.ServiceExistResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener;

/**
 * The manager's client of the gsctl-api server. Requests carry the manager task's Nomad token
 * (NOMAD_TOKEN_SECRET); the server's self-signed certificate is trusted.
 */
public class GSCTLClient {
    private final String url;
    /**
     * Dates are written and parsed with this pattern; the 'Z' in it is literal text.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    private final Executor executor;

    public GSCTLClient(String url) {
        this.url = url;
        try {
            // One Executor serves every request. It accepts self-signed certificates and does not
            // check host names.
            this.executor = Executor.newInstance(HttpClients.custom()
                    .setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .build());
        } catch (Exception e) {
            // SSL setup failures become an unchecked exception, so the constructor declares none.
            throw new IllegalStateException(e);
        }
    }

    public Status post(String path, Object body) throws IOException, BadRequestException, HttpStatusException {
        // The body is serialized with the same Gson, and the reply is always decoded as a Status.
        return decode(executor.execute(token(Request.Post(url + "/" + path)).bodyString(gson.toJson(body), ContentType.APPLICATION_JSON))
                .returnResponse(), path, Status.class);
    }

    public <T> T get(String path, Class<T> type) throws IOException, BadRequestException, HttpStatusException {
        return decode(executor.execute(token(Request.Get(url + "/" + path))).returnResponse(), path, type);
    }

    public ServiceExistResponse getServiceExist(String path) throws IOException, BadRequestException, HttpStatusException {
        return get(path, ServiceExistResponse.class);
    }

    public ResourcesResponse getResources(String serviceName, String partitionId) throws IOException, BadRequestException, HttpStatusException {
        // partitionId is sent only when given: ("pu1", "2") requests resources/pu1?partitionId=2.
        // Neither value is URL-encoded.
        return get("resources/" + serviceName + (partitionId == null ? "" : "?partitionId=" + partitionId), ResourcesResponse.class);
    }

    /** Waits until the request ends; fails with its message when it ends in ERROR. */
    public Status waitForStatusUpdate(String id) throws IOException, BadRequestException, HttpStatusException, InterruptedException, StatusException {
        return waitForStatusUpdate(id, null, null, null);
    }

    /** Waits until the request ends, telling the listener each new status message of the partition. */
    public Status waitForStatusUpdate(String id, String puName, Integer partitionId, PuScaleVStatusChangedEventListener listener)
            throws IOException, BadRequestException, HttpStatusException, InterruptedException, StatusException {
        // version starts at 0, so the first status is reported unless its own version is 0. The
        // listener key joins PU name and partition, such as "pu1-2"; with no listener nothing is
        // reported.
        int version = 0;
        while (true) {
            Status status = get("status/" + id, Status.class);
            if (status.getVersion() != version && listener != null)
                listener.puScaleVStatusChanged(puName + "-" + partitionId, status.getMessage());
            version = status.getVersion();
            // Any other state sleeps one second and polls again. The loop ends only on SUCCESS,
            // ERROR, an exception or an interrupt.
            switch (status.getState()) {
                case SUCCESS:
                    return status;
                case ERROR:
                    throw new StatusException(status.getMessage());
                default:
                    Thread.sleep(1000);
            }
        }
    }

    private static Request token(Request request) {
        String token = System.getenv("NOMAD_TOKEN_SECRET");
        // Without NOMAD_TOKEN_SECRET the request is sent without the header.
        return token == null ? request : request.addHeader("X-Nomad-Token", token);
    }

    private <T> T decode(HttpResponse response, String path, Class<T> type) throws IOException, BadRequestException, HttpStatusException {
        int code = response.getStatusLine().getStatusCode();
        // The body is read before the code is checked so a 400 message can include it. A reply
        // with no entity gives "".
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        // 400 carries the body; any other code but 200, 201 and 204 included, gives
        // HttpStatusException with the code and reason phrase.
        if (code == 400)
            throw new BadRequestException(path + " failed: " + body);
        if (code != 200)
            throw new HttpStatusException(code, response.getStatusLine().getReasonPhrase());
        return gson.fromJson(body, type);
    }
}
