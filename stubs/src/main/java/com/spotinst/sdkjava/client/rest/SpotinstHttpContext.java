// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.client.rest;

public class SpotinstHttpContext {
    private static final SpotinstHttpContext instance = new SpotinstHttpContext();
    private final SpotinstHttpConfig configuration = new SpotinstHttpConfig();

    public static SpotinstHttpContext getInstance() {
        return instance;
    }

    public SpotinstHttpConfig getConfiguration() {
        return configuration;
    }
}
