// Stand-in for the grid platform's class path scanner: the classes of the given jars that the
// filters select (Spring's candidate component scan); their annotations resolve through a loader
// of the jars whose parent is the caller's.
package org.ralrario.core.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;

public class ClasspathScanner {
    private URL[] urls = new URL[0];
    private final List<TypeFilter> filters = new ArrayList<>();

    public ClasspathScanner urls(URL[] urls) {
        this.urls = urls;
        return this;
    }

    public ClasspathScanner include(TypeFilter filter) {
        filters.add(filter);
        return this;
    }

    public Set<BeanDefinition> scan() {
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.setResourceLoader(new PathMatchingResourcePatternResolver(new URLClassLoader(urls, null)));
        provider.setMetadataReaderFactory(new CachingMetadataReaderFactory(new URLClassLoader(urls, Thread.currentThread().getContextClassLoader())));
        filters.forEach(provider::addIncludeFilter);
        return provider.findCandidateComponents("");
    }
}
