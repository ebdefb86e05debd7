// Stand-in for the grid platform's class path builder: the jars of folders.
package com.mileren.start;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ClasspathBuilder {
    private final List<File> jars = new ArrayList<>();

    public ClasspathBuilder appendJars(Path folder) {
        File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        if (files != null)
            for (File file : files)
                jars.add(file);
        return this;
    }

    public URL[] toURLsArray() throws MalformedURLException {
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = jars.get(i).toURI().toURL();
        return urls;
    }
}
