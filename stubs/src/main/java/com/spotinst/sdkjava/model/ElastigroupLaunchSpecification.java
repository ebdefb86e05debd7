// Stand-in for the Spotinst Java SDK, which no registry here serves: the members SpotinstUtils
// calls. The models only hold what was set; every call to the service is refused with
// SpotinstHttpException.
package com.spotinst.sdkjava.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each setter here takes any Object and only stores it under a fixed key in this stub, unlike the
 * Spotinst SDK builder, whose setters take typed values.
 */
public class ElastigroupLaunchSpecification {
    private final Map<String, Object> values;

    private ElastigroupLaunchSpecification(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Builder get() {
            return new Builder();
        }

        public Builder setIamRole(Object value) {
            values.put("iamRole", value);
            return this;
        }

        public Builder setSecurityGroupIds(Object value) {
            values.put("securityGroupIds", value);
            return this;
        }

        public Builder setImageId(Object value) {
            values.put("imageId", value);
            return this;
        }

        public Builder setNetworkInterfaces(Object value) {
            values.put("networkInterfaces", value);
            return this;
        }

        public Builder setDetailedMonitoring(Object value) {
            values.put("detailedMonitoring", value);
            return this;
        }

        public Builder setTags(Object value) {
            values.put("tags", value);
            return this;
        }

        public Builder setKeyPair(Object value) {
            values.put("keyPair", value);
            return this;
        }

        public ElastigroupLaunchSpecification build() {
            return new ElastigroupLaunchSpecification(values);
        }
    }
}
