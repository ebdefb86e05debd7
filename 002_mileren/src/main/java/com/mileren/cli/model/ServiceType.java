package com.mileren.cli.model;

/**
 * The three kinds a service can be: stateful, stateless or web.
 */
public enum ServiceType {
    STATEFUL, STATELESS, WEB
}
