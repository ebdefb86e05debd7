/*
 * Holds the active product and the product list for the list handler's reply; the no-argument
 * constructor leaves both null.
 */
package com.mileren.gsctl.server.config.product;

import java.util.List;

public class ListProductResponse {
    private String product;
    private List<String> products;

    public ListProductResponse() {}

    public ListProductResponse(String product, List<String> products) {
        this.product = product;
        this.products = products;
    }

    public String getProduct() {
        return product;
    }

    public List<String> getProducts() {
        return products;
    }
}
