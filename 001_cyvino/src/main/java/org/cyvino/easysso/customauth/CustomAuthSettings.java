/*
 * Parsed result of the custom-authentication setting: the rule list and two flags saying whether
 * any rule disables NTLM or reads a username. Callers can use the flags to skip scanning the
 * rules. Both flags start false.
 */
package org.cyvino.easysso.customauth;

import java.util.Collections;
import java.util.List;

public class CustomAuthSettings {
    private List<CustomAuthRule> parsedCustomAuth;

    private boolean hasDisableNTLMRules = false;

    private boolean hasGetUsernameRules = false;

    /**
     * Never returns null: an unset list reads as an immutable empty list, so callers can loop
     * without a check.
     */
    public List<CustomAuthRule> getParsedCustomAuth() {
        if (parsedCustomAuth == null)
            return Collections.emptyList();

        return parsedCustomAuth;
    }

    public void setParsedCustomAuth(List<CustomAuthRule> parsedCustomAuth) {
        this.parsedCustomAuth = parsedCustomAuth;
    }

    public boolean isHasDisableNTLMRules() {
        return hasDisableNTLMRules;
    }

    public void setHasDisableNTLMRules(boolean hasDisableNTLMRules) {
        this.hasDisableNTLMRules = hasDisableNTLMRules;
    }

    public boolean isHasGetUsernameRules() {
        return hasGetUsernameRules;
    }

    public void setHasGetUsernameRules(boolean hasGetUsernameRules) {
        this.hasGetUsernameRules = hasGetUsernameRules;
    }
}
