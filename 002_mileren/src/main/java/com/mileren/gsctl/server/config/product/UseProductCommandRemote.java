/*
 * Switches the active product, but only to a name that listProducts currently returns.
 */
package com.mileren.gsctl.server.config.product;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.utils.gsctl.GSCtlUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 *  The use product command implementation
 */
public class UseProductCommandRemote {

    public Object execute(UseProductRequest req) throws GSCtlException, IOException {
        String product = req.getProduct();
        // The match is exact and case-sensitive: "Foo" is refused when only "foo" is listed, and
        // setProduct is not reached.
        if (!Arrays.asList(GSCtlUtils.listProducts()).contains(product)){
            throw new GSCtlException("Unable to find MileRen product "+product+", please use 'product ls' to see all available products");
        }
        GSCtlUtils.setProduct(product);
        return null;
    }

}
