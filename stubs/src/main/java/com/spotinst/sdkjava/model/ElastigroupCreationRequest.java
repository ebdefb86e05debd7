// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElastigroupCreationRequest {
    private final Map<String, Object> values;

    private ElastigroupCreationRequest(Map<String, Object> values) {
        this.values = values;
    }

    public String toJson() {
        return values.toString();
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setElastigroup(Object value) {
            values.put("elastigroup", value);
            return this;
        }

        public ElastigroupCreationRequest build() {
            return new ElastigroupCreationRequest(values);
        }
    }
}
