/*
 * Holds one tiered storage rule as a rule type and its configuration text, both read back through
 * getters; SpaceMessage keeps these in a map keyed by string.
 */
package com.mileren.newwebui.websockets.events.spaces;

public class TieredStorageConfiguration {

    private String ruleType;
    private String ruleConfig;

    public TieredStorageConfiguration(String ruleType, String ruleConfig) {
        this.ruleType = ruleType;
        this.ruleConfig = ruleConfig;
    }

    public String getRuleType() {
        return ruleType;
    }

    public String getRuleConfig() {
        return ruleConfig;
    }
}
