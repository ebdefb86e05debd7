/*
 * Carries one nullable Boolean existence flag; the setter returns this so it can be chained.
 */
package com.mileren.gsctl.server.service;

public class ServiceExistResponse {

    private Boolean serviceExist;

    public Boolean getServiceExist() {
        return serviceExist;
    }

    public ServiceExistResponse setServiceExist(Boolean serviceExist) {
        this.serviceExist = serviceExist;
        return this;
    }
}
