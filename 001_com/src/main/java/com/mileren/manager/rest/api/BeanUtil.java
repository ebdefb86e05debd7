/*
 * Keeps Spring's application context in a static field once Spring creates this component, so code
 * that Spring does not create can look beans up by type through getBean.
 */
package com.mileren.manager.rest.api;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The web app's beans, for code that Spring does not create.
 */
@Component
public class BeanUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        // Works only after Spring has called setApplicationContext; before that the static context
        // is null and this call throws.
        return context.getBean(type);
    }
}
