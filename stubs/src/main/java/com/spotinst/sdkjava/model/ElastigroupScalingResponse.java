// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.ArrayList;
import java.util.List;

public class ElastigroupScalingResponse {
    private final List<ElastigroupNewSpotRequest> newSpotRequests = new ArrayList<>();

    public List<ElastigroupNewSpotRequest> getNewSpotRequests() {
        return newSpotRequests;
    }
}
