package com.mileren.cli.utils.vault;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Handles the body of a successful Vault answer. Any status of 300 or more fails with an
 * HttpResponseException whose reason phrase carries Vault's body, so callers can see why.
 */
public abstract class ResponseHandler<T> extends AbstractResponseHandler<T> {

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() >= 300) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase() + ": " + body);
        }
        return response.getEntity() == null ? null : handleEntity(response.getEntity());
    }

    @Override
    public abstract T handleEntity(HttpEntity entity) throws IOException;
}
