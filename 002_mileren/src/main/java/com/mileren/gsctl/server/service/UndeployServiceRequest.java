/*
 * Carries the name of the service to undeploy.
 */
package com.mileren.gsctl.server.service;

public class UndeployServiceRequest {

    String name;

    public UndeployServiceRequest(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
