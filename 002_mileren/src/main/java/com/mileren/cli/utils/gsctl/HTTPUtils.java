package com.mileren.cli.utils.gsctl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * JSON over HTTP(S) for the cluster's own services (Consul, Grafana, artifact repositories). Their
 * certificates are self-signed, so any certificate is trusted.
 */
public class HTTPUtils {

    private static final Executor executor;

    static {
        try {
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (X509Certificate[] chain, String authType) -> true).build();
            executor = Executor.newInstance(HttpClients.custom()
                    .setSSLContext(sslContext)
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .build());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The JSON body of a GET, or null when the answer is not 200 or has no body.
     */
    public static JsonElement get(String url, String auth) throws IOException {
        Request request = Request.Get(url).connectTimeout(10000).socketTimeout(10000);
        if (auth != null)
            request.addHeader("Authorization", auth);
        HttpResponse response = executor.execute(request).returnResponse();
        if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null)
            return null;
        String body = EntityUtils.toString(response.getEntity());
        return body.isEmpty() ? null : JsonParser.parseString(body);
    }

    /**
     * POSTs a JSON body and returns the HTTP status.
     */
    public static int post(String url, String jsonBody, String auth) throws IOException {
        Request request = Request.Post(url).bodyString(jsonBody, ContentType.APPLICATION_JSON);
        if (auth != null)
            request.addHeader("Authorization", auth);
        return executor.execute(request).returnResponse().getStatusLine().getStatusCode();
    }

    public static void delete(String url, String auth) throws IOException {
        Request request = Request.Delete(url);
        if (auth != null)
            request.addHeader("Authorization", auth);
        executor.execute(request).discardContent();
    }

    /**
     * Fails unless the URL answers a HEAD request with a status below 400.
     */
    public static void validateUrl(String url) throws IOException {
        int status = executor.execute(Request.Head(url).connectTimeout(10000)).returnResponse().getStatusLine().getStatusCode();
        if (status >= 400)
            throw new IllegalArgumentException("URL [" + url + "] is not reachable, HTTP status " + status);
    }
}
