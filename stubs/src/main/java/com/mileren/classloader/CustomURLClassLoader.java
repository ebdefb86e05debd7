// Stand-in for the grid platform's named class loader.
package com.mileren.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class CustomURLClassLoader extends URLClassLoader {

    public CustomURLClassLoader(String name, URL[] urls, ClassLoader parent) {
        super(name, urls, parent);
    }
}
