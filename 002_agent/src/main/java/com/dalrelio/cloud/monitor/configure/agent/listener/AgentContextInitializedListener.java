/*
 * Reacts to Spring Boot's ApplicationContextInitializedEvent by handing the newly initialized
 * context to ApplicationContextUtil, before any beans are created.
 */
package com.dalrelio.cloud.monitor.configure.agent.listener;

import com.dalrelio.cloud.monitor.configure.agent.config.ApplicationContextUtil;

import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationListener;

public class AgentContextInitializedListener implements ApplicationListener<ApplicationContextInitializedEvent> {
	
    @Override
    public void onApplicationEvent(ApplicationContextInitializedEvent event) {
    	ApplicationContextUtil.setApplicationContext(event.getApplicationContext());
    }
}
