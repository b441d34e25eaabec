package org.zj2.lite.spring;

import org.springframework.context.ApplicationContext;

/**
 * A holder made before Spring starts: get() looks the bean up in the running application context
 * when called, and gives null where there is no context yet or no such bean.
 */
public class SpringBean<T> {

    private static volatile ApplicationContext applicationContext;

    private final Class<T> type;

    private SpringBean(Class<T> type) {
        this.type = type;
    }

    public static <T> SpringBean<T> of(Class<T> type) {
        return new SpringBean<>(type);
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public T get() {
        ApplicationContext context = applicationContext;
        return context == null ? null : context.getBeanProvider(type).getIfAvailable();
    }
}
