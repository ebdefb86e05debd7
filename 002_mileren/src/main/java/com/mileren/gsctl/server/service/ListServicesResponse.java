/*
 * Response body for the service listing, holding built-in UI links and deployed services in two
 * separate name-to-address maps that iterate in the order entries were added. The add methods
 * return this so calls can be chained; adding a name twice keeps its first position but the last
 * value.
 */
package com.mileren.gsctl.server.service;

import java.util.LinkedHashMap;

public class ListServicesResponse {

    // using LinkedHashMap to preserve insertion order
    private LinkedHashMap<String, String> builtInServices = new LinkedHashMap<>();
    private LinkedHashMap<String, String> services = new LinkedHashMap<>();

    public ListServicesResponse() {
    }

    public ListServicesResponse addBuiltinService(String key, String value) {
        builtInServices.put(key, value);
        return this;
    }
    
    public ListServicesResponse addService(String key, String value) {
        services.put(key, value);
        return this;
    }
    public LinkedHashMap<String, String> getBuiltInServices() {
        return builtInServices;
    }

    public ListServicesResponse setBuiltInServices(LinkedHashMap<String, String> builtInServices) {
        this.builtInServices = builtInServices;
        return this;
    }

    public LinkedHashMap<String, String> getServices() {
        return services;
    }

    public ListServicesResponse setServices(LinkedHashMap<String, String> services) {
        this.services = services;
        return this;
    }


}
