package org.zj2.lite.service;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.zj2.lite.service.event.EventPublisher;
import org.zj2.lite.spring.SpringBean;

/**
 * Joins the library to a Spring Boot application that has it on its classpath.
 */
@Configuration(proxyBeanMethods = false)
public class LiteServiceAutoConfiguration implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringBean.setApplicationContext(applicationContext);
    }

    @Bean
    public MetaObjectHandler liteMetaObjectHandler() {
        return new MyMetaObjectHandler();
    }

    @Bean
    public EventPublisher eventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        return applicationEventPublisher::publishEvent;
    }
}
