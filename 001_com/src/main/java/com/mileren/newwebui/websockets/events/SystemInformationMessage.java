/*
 * Bundles version, product and cluster details with security and driver flags into one message.
 * The constructor turns the two flag strings into Booleans, and toString renders every field.
 */
package com.mileren.newwebui.websockets.events;

public class SystemInformationMessage {
    private String version;
    private String versionId;
    private String productType;
    private String clusterType;
    private Boolean isSecured;
    private Boolean jdbcDriverV3Enabled;
    /**
     * Stored boxed, but the constructor always assigns a value, so it is never null.
     */
    private Boolean isCalciteV3Driver;

     public SystemInformationMessage(String version, String versionId, String productType, String clusterType, String isSecured, String jdbcDriverV3Enabled,
                                     boolean isCalciteV3Driver) {
        this.version = version;
        this.versionId = versionId;
        this.productType = productType;
        this.clusterType = clusterType;
        // Boolean.parseBoolean yields true only for "true" in any letter case; null or other text
        // such as "yes" gives false.
        this.isSecured = Boolean.parseBoolean(isSecured);
        this.jdbcDriverV3Enabled = Boolean.parseBoolean(jdbcDriverV3Enabled);
        this.isCalciteV3Driver = isCalciteV3Driver;
    }

    @Override
    public String toString() {
        // The label reads SystemVersionMessage, and fields follow with no separator, as in
        // version='a'versionId='b'.
        final StringBuilder sb = new StringBuilder("SystemVersionMessage{");
        sb.append("version='").append(version).append('\'');
        sb.append("versionId='").append(versionId).append('\'');
        sb.append("productType='").append(productType).append('\'');
        sb.append("clusterType='").append(clusterType).append('\'');
        sb.append("isSecured='").append(isSecured).append('\'');
        sb.append("jdbcDriverV3Enabled='").append(jdbcDriverV3Enabled).append('\'');
        sb.append("isCalciteV3Driver='").append(isCalciteV3Driver).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
