// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import com.spotinst.sdkjava.exception.SpotinstHttpException;

import java.util.List;

public class SpotinstElastigroupClient {

    public Elastigroup createElastigroup(ElastigroupCreationRequest request) {
        throw new SpotinstHttpException("The Spotinst service is not available");
    }

    public List<ElastigroupActiveInstance> getActiveInstances(ElastigroupGetActiveInstancesRequest request) {
        throw new SpotinstHttpException("The Spotinst service is not available");
    }

    public ElastigroupScalingResponse scaleGroupUp(ElastigroupScalingRequest request) {
        throw new SpotinstHttpException("The Spotinst service is not available");
    }
}
