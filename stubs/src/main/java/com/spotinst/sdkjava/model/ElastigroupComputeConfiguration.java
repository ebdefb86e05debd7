// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElastigroupComputeConfiguration {
    private final Map<String, Object> values;

    private ElastigroupComputeConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setInstanceTypes(Object value) {
            values.put("instanceTypes", value);
            return this;
        }

        public Builder setProduct(Object value) {
            values.put("product", value);
            return this;
        }

        public Builder setLaunchSpecification(Object value) {
            values.put("launchSpecification", value);
            return this;
        }

        public Builder setAvailabilityZones(Object value) {
            values.put("availabilityZones", value);
            return this;
        }

        public ElastigroupComputeConfiguration build() {
            return new ElastigroupComputeConfiguration(values);
        }
    }
}
