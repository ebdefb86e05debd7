// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tag {
    private final Map<String, Object> values;

    private Tag(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setTagKey(Object value) {
            values.put("tagKey", value);
            return this;
        }

        public Builder setTagValue(Object value) {
            values.put("tagValue", value);
            return this;
        }

        public Tag build() {
            return new Tag(values);
        }
    }
}
