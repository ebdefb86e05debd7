/*
 * Makes HttpClient wait intervalMS milliseconds before each retry decision, then applies the
 * default handler's limits.
 */
package com.mileren.cli.utils.vault;

import java.io.IOException;
import java.util.Collections;

import javax.net.ssl.SSLException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class HttpRequestRetryIntervalHandler extends DefaultHttpRequestRetryHandler {
    private int intervalMS;

    public HttpRequestRetryIntervalHandler(int retryCount, int intervalMS) {
        // Allows retryCount retries, skips requests already sent unless the library treats them as
        // idempotent, and never retries SSLException or its subclasses.
        super(retryCount, false, Collections.singletonList(SSLException.class));
        this.intervalMS = intervalMS;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        try {
            Thread.sleep(intervalMS);
        } catch ( InterruptedException e ) {
            // Restores the interrupt flag and stops retrying if the pause is cut short.
            Thread.currentThread().interrupt();
            return false;
        }
        return super.retryRequest(exception, executionCount, context);
    }
}
