/*
 * Root model object that holds a single BuiltInServices, created up front so the root is never
 * left empty.
 */
package com.mileren.cli.model.service;

public class ServicesYaml {
    BuiltInServices builtInServices = new BuiltInServices();

    public BuiltInServices getBuiltInServices() {
        return builtInServices;
    }

    public void setBuiltInServices(BuiltInServices builtInServices) {
        this.builtInServices = builtInServices;
    }
}
