/*
 * Returns the response body as an unparsed string; VaultUtils uses it for calls whose result it
 * ignores.
 */
package com.mileren.cli.utils.vault;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class NoopResponseHandler extends ResponseHandler<String> {
    @Override
    public String handleEntity(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity);
    }
}
