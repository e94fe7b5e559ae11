package org.cyvino.easysso.ntlm.config;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URISyntaxException;

public class DefaultSettings {
    /**
     * The fallback url is the raw path of the login uri, or empty if it cannot be built.
     */
    public static String getFallback(LoginUriProvider loginUriProvider) {
        String fallback = "";
        try {
            fallback = loginUriProvider.getLoginUri(new URI("")).getRawPath();
        } catch (URISyntaxException e) {
            // do Nothing
        }
        return fallback;
    }

    /**
     * Level 1 is the default for log level - returned as a string!
     */
    public static String getLogLevel() {
        return "1";
    }

    /**
     * Get default Canonical form
     */
    public static String getCanonicalForm() {
        return "2";
    }

    public static String getTFAAttribute() {
        return "twofactorstatus";
    }

    public static String getTFAValue() {
        return "2Fauthenticated";
    }

}
