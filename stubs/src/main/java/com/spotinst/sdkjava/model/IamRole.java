// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class IamRole {
    private final Map<String, Object> values;

    private IamRole(Map<String, Object> values) {
        this.values = values;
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

        public IamRole build() {
            return new IamRole(values);
        }
    }
}
