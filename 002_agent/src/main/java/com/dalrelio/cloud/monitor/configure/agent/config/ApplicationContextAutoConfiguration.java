/*
 * Spring configuration bean that hands the application context to ApplicationContextUtil when the
 * container calls back after creating this bean.
 */
package com.dalrelio.cloud.monitor.configure.agent.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationContextAutoConfiguration implements ApplicationContextAware {
	
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    	// This runs during bean creation, which is after the ApplicationContextInitializedEvent
    	// that AgentContextInitializedListener handles with the same call.
    	ApplicationContextUtil.setApplicationContext(applicationContext);
    }
}
