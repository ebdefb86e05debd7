// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Placement {
    private final Map<String, Object> values;

    private Placement(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setAvailabilityZoneName(Object value) {
            values.put("availabilityZoneName", value);
            return this;
        }

        public Builder setSubnetIds(Object value) {
            values.put("subnetIds", value);
            return this;
        }

        public Placement build() {
            return new Placement(values);
        }
    }
}
