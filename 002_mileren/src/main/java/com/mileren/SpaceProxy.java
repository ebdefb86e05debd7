/*
 * Checks whether a space is ready by sending a GET to its /probes/ready endpoint over plain HTTP
 * with a default client. isSpaceReady returns true on 200, throws BadRequestException carrying the
 * body on 400, and throws HttpStatusException otherwise, so it never returns false. close releases
 * the client.
 */
package com.mileren;

import com.mileren.gsctl.server.exceptions.BadRequestException;
import com.mileren.gsctl.server.exceptions.HttpStatusException;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceProxy implements Closeable {

    private final static Logger logger = LoggerFactory.getLogger(Client.class);

    private final String url;
    private final Gson gson;
    private final Executor executor;
    private final CloseableHttpClient httpclient;

    public SpaceProxy(String url) {
        this.url = url;
        this.gson = new Gson();
        this.httpclient = HttpClients.createDefault();
        this.executor = Executor.newInstance(this.httpclient);
    }

    public boolean isSpaceReady() throws IOException, URISyntaxException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("http://%s/probes/ready", url));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() == 200) {
            return true;
        } else if (statusLine.getStatusCode() == 400) {
            throw new BadRequestException(String.format("%s failed: %s",
                    "probes/ready",
                    EntityUtils.toString(httpResponse.getEntity())));
        } else {
            throw new HttpStatusException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
    }

    /**
     * Unlike Client.close, an IOException from closing the client propagates to the caller.
     */
    @Override
    public void close() throws IOException {
        httpclient.close();
    }
}
