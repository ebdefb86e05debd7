// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElastigroupInstanceTypes {
    private final Map<String, Object> values;

    private ElastigroupInstanceTypes(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setOnDemandType(Object value) {
            values.put("onDemandType", value);
            return this;
        }

        public Builder setSpotTypes(Object value) {
            values.put("spotTypes", value);
            return this;
        }

        public ElastigroupInstanceTypes build() {
            return new ElastigroupInstanceTypes(values);
        }
    }
}
