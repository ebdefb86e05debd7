/*
 * Holds the name and path of a cluster key pair; the two-argument constructor sets both, the empty
 * one leaves both null for setter-based filling.
 */
package com.mileren.cli.model;

public class ClusterKeyPair {
    private String keyName;
    private String keyPath;

    public ClusterKeyPair() {
    }

    public ClusterKeyPair(String keyName, String keyPath) {
        this.keyName = keyName;
        this.keyPath = keyPath;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }
}
