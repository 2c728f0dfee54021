package com.syratec.foundation;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's static access to the Spring context.
 */
@Component
public class SccAppContextUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    public static <T> T getService(Class<T> type) {
        return context.getBean(type);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }
}
