/*
 * Carries the product name a client selects; the constructor argument becomes that name.
 */
package com.mileren.gsctl.server.config.product;

public class UseProductRequest {
    private String product;

    public UseProductRequest() {}

    public UseProductRequest(String version) {
        this.product = version;
    }

    public String getProduct() { return product; }
}
