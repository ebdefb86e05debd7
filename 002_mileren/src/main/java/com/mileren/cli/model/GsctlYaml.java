/*
 * Mutable bean of five properties; only repositories has a default value.
 */
package com.mileren.cli.model;

import java.util.ArrayList;
import java.util.List;

/**
 * .gsctl/gsctl.yaml: the product type and version, the artifact repositories and where gsctl itself is downloaded from.
 */
public class GsctlYaml {
    private String version;
    private String product;
    /**
     * A single repository string kept beside the repositories list; nothing here checks that it is
     * one of the list's entries.
     */
    private String currentRepository;
    /**
     * Empty by default, so a freshly built object can be iterated; setRepositories replaces the
     * list reference instead of copying it.
     */
    private List<String> repositories = new ArrayList<>();
    private String selfUrl;

    public GsctlYaml() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getCurrentRepository() {
        return currentRepository;
    }

    public void setCurrentRepository(String currentRepository) {
        this.currentRepository = currentRepository;
    }

    public List<String> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<String> repositories) {
        this.repositories = repositories;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }
}
