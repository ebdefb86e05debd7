/*
 * A key and value string pair; the machine profile beans and GSInstance all hold their tags as
 * lists of these.
 */
package com.mileren.cli.model;

public class Tag {
    private String key;
    private String value;

    public Tag() {
    }

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
