// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElastigroupStrategyConfiguration {
    private final Map<String, Object> values;

    private ElastigroupStrategyConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setElastigroupOrientation(Object value) {
            values.put("elastigroupOrientation", value);
            return this;
        }

        public Builder setFallbackToOnDemand(Object value) {
            values.put("fallbackToOnDemand", value);
            return this;
        }

        public Builder setUtilizeReservedInstances(Object value) {
            values.put("utilizeReservedInstances", value);
            return this;
        }

        public Builder setSpotPercentage(Object value) {
            values.put("spotPercentage", value);
            return this;
        }

        public ElastigroupStrategyConfiguration build() {
            return new ElastigroupStrategyConfiguration(values);
        }
    }
}
