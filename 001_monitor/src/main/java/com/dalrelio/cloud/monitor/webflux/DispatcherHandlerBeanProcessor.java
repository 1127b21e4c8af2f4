/*
 * Spring bean post-processor, active only when DispatcherHandler is on the classpath. After any
 * DispatcherHandler bean is initialized, it swaps that bean's definition for one naming
 * WebHandlerWrapper. It returns a wrapper around the original instance, so requests pass through
 * the monitoring wrapper before reaching the handler.
 */
package com.dalrelio.cloud.monitor.webflux;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.DispatcherHandler;
import org.springframework.web.server.WebHandler;

@Configuration
@ConditionalOnClass({ DispatcherHandler.class })
public class DispatcherHandlerBeanProcessor implements BeanPostProcessor {

    @Autowired
    private DefaultListableBeanFactory defaultListableBeanFactory;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        // instanceof also catches subclasses of DispatcherHandler.
        if (bean instanceof DispatcherHandler) {
            // Removing before registering means the new definition is a fresh registration under
            // the same name, not an override of an existing one.
            defaultListableBeanFactory.removeBeanDefinition(beanName);
            defaultListableBeanFactory.registerBeanDefinition(beanName, BeanDefinitionBuilder.genericBeanDefinition(WebHandlerWrapper.class).getBeanDefinition());
            // The returned wrapper, not the new definition, is what the container stores for this
            // bean name; the original handler does the real work inside it.
            return new WebHandlerWrapper((WebHandler) bean);
        }

        return bean;
    }

}
