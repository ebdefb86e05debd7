// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElastigroupCapacityConfiguration {
    private final Map<String, Object> values;

    private ElastigroupCapacityConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setMinimum(Object value) {
            values.put("minimum", value);
            return this;
        }

        public Builder setMaximum(Object value) {
            values.put("maximum", value);
            return this;
        }

        public Builder setTarget(Object value) {
            values.put("target", value);
            return this;
        }

        public ElastigroupCapacityConfiguration build() {
            return new ElastigroupCapacityConfiguration(values);
        }
    }
}
