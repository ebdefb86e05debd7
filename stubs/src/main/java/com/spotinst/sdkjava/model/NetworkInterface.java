// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkInterface {
    private final Map<String, Object> values;

    private NetworkInterface(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setAssociatePublicIpAddress(Object value) {
            values.put("associatePublicIpAddress", value);
            return this;
        }

        public Builder setDeleteOnTermination(Object value) {
            values.put("deleteOnTermination", value);
            return this;
        }

        public Builder setDeviceIndex(Object value) {
            values.put("deviceIndex", value);
            return this;
        }

        public Builder setDescription(Object value) {
            values.put("description", value);
            return this;
        }

        public NetworkInterface build() {
            return new NetworkInterface(values);
        }
    }
}
