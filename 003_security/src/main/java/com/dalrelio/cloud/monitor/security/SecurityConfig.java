/*
 * Copies the monitor security system properties into Spring Security's default-user properties on
 * init, with the username falling back to "monitor".
 */
package com.dalrelio.cloud.monitor.security;

import com.dalrelio.cloud.monitor.core.config.IConfig;

public class SecurityConfig implements IConfig {

    @Override
    public void init() {
        String username = System.getProperty("monitor.security.username", "monitor");
        System.setProperty("spring.security.user.name", username);
        String password = System.getProperty("monitor.security.password");
        // With no password supplied, any existing spring.security.user.password value stays
        // untouched.
        if (null != password) {
            System.setProperty("spring.security.user.password", password);
        }
    }

    @Override
    public String name() {
        return SecurityConfig.class.getSimpleName();
    }

}
