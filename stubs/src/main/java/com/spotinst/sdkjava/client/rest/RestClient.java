// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.client.rest;

import com.spotinst.sdkjava.exception.SpotinstHttpException;

import java.util.Map;

public class RestClient {

    public static RestResponse sendPut(String url, String body, Map<String, String> headers, Map<String, String> queryParams) {
        throw new SpotinstHttpException("The Spotinst service is not available");
    }

    public static RestResponse sendDelete(String url, String body, Map<String, String> headers, Map<String, String> queryParams) {
        throw new SpotinstHttpException("The Spotinst service is not available");
    }
}
