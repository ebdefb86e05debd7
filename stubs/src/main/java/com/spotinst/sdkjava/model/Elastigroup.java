// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Elastigroup {
    private final Map<String, Object> values;

    private Elastigroup(Map<String, Object> values) {
        this.values = values;
    }

    public String getId() {
        return (String) values.get("id");
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setName(Object value) {
            values.put("name", value);
            return this;
        }

        public Builder setDescription(Object value) {
            values.put("description", value);
            return this;
        }

        public Builder setStrategy(Object value) {
            values.put("strategy", value);
            return this;
        }

        public Builder setCapacity(Object value) {
            values.put("capacity", value);
            return this;
        }

        public Builder setCompute(Object value) {
            values.put("compute", value);
            return this;
        }

        public Elastigroup build() {
            return new Elastigroup(values);
        }
    }
}
