// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElastigroupScalingRequest {
    private final Map<String, Object> values;

    private ElastigroupScalingRequest(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setAdjustment(Object value) {
            values.put("adjustment", value);
            return this;
        }

        public Builder setElastigroupId(Object value) {
            values.put("elastigroupId", value);
            return this;
        }

        public ElastigroupScalingRequest build() {
            return new ElastigroupScalingRequest(values);
        }
    }
}
