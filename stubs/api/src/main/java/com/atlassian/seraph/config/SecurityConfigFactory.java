// Stand-in for the wiki server's login filter library
// (com.atlassian.seraph.config.SecurityConfigFactory): hands out the server's SecurityConfig, which the
// host installs with setInstance.
package com.atlassian.seraph.config;

public final class SecurityConfigFactory {

    private static volatile SecurityConfig instance;

    private SecurityConfigFactory() {
    }

    // The installed configuration, or null when none is installed.
    public static SecurityConfig getInstance() {
        return instance;
    }

    // Installs the configuration getInstance answers with.
    public static void setInstance(SecurityConfig securityConfig) {
        instance = securityConfig;
    }
}
