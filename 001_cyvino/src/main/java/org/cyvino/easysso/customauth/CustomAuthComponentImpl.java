/*
 * Applies the parsed custom-authentication rules from AdvancedFilterStorageComponent to an
 * incoming request. Both request checks first wrap the request in UnforwardableRequestWrapper.
 * They then ask storage for a summary flag and walk the rule list only when it is set, in list
 * order, stopping at the first match. A rule matches when its named header or request attribute is
 * present and IPFilterTools does not mark the request to be ignored under the rule's IP filter.
 * For usernames the value must also be non-empty. The has-methods forward storage's answers,
 * except hasCustomAuthRules, which inspects the list itself.
 */
package org.cyvino.easysso.customauth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.advancedfilter.AdvancedFilterStorageComponent;
import org.cyvino.easysso.filter.ipfilter.IPFilterTools;

@Component
public class CustomAuthComponentImpl implements CustomAuthComponent {
    private final Logger log = Logger.getLogger(CustomAuthComponentImpl.class);
    private final AdvancedFilterStorageComponent advancedFilterStorage;

    @Autowired
    public CustomAuthComponentImpl(AdvancedFilterStorageComponent advancedFilterStorage) {
        this.advancedFilterStorage = advancedFilterStorage;
    }

    @Override
    public String getCustomAuthUsername(HttpServletRequest request) {
        // Wrap the request so the X-Forwarded-For header is hidden
        request = new UnforwardableRequestWrapper(request);

        // Checking the flag first avoids fetching and scanning the list when no rule reads
        // usernames.
        if (advancedFilterStorage.hasGetUsernameRules()) {

            List<CustomAuthRule> customAuthRules = advancedFilterStorage.getParsedCustomAuth();

            // Order decides the result. With rules X-User then X-Remote and both headers sent from
            // an allowed address, the X-User value is returned.
            for (CustomAuthRule rule : customAuthRules) {

                if (rule.isGetUsername()) {
                    String ruleName = rule.getName();
                    String username = null;

                    // Read the username from the header or the attribute, depending on the rule type
                    if (rule.getType().equals(CustomAuthRule.Type.HEADER)) {
                        // A rule naming X-Forwarded-For always reads null through the wrapper, so
                        // such a rule never supplies a username.
                        username = request.getHeader(rule.getName());

                        if (log.isDebugEnabled()) {
                            log.debug("Got username " + username + " from header: " + ruleName);
                        }

                    } else if (request.getAttribute(ruleName) != null) {
                        username = request.getAttribute(ruleName).toString();

                        if (log.isDebugEnabled()) {
                            log.debug("Got username " + username + " from attribute: " + ruleName);
                        }
                    }

                    // Verify that the username exists, and that the request is not in the ignore list
                    if (username != null && !username.isEmpty() && !IPFilterTools.isRequestToIgnore(request, rule.getIpFilter())) {
                        return username;
                    }
                }
            }
        }

        // Return null if no rule is matched
        return null;
    }

    @Override
    public boolean isDisableNTLMKerberos(HttpServletRequest request) {
        // Wrap the request so the X-Forwarded-For header is hidden
        request = new UnforwardableRequestWrapper(request);

        if (advancedFilterStorage.hasDisableNTLMRules()) {

            List<CustomAuthRule> customAuthRules = advancedFilterStorage.getParsedCustomAuth();

            for (CustomAuthRule rule : customAuthRules) {
                /*  A match is returned immediately if the rule's header or
                    attribute is present and the request is not in the
                    ignore list.
                 */

                if (rule.isDisableNTLM()
                        && (((rule.getType().equals(CustomAuthRule.Type.HEADER)
                        && request.getHeader(rule.getName()) != null)
                        || (rule.getType().equals(CustomAuthRule.Type.ATTRIBUTE)
                        && request.getAttribute(rule.getName()) != null)))
                        && !IPFilterTools.isRequestToIgnore(request, rule.getIpFilter())) {

                    if (log.isDebugEnabled()) {
                        log.debug("Disabling NTLM/Kerberos because of " + rule.getType() + ": " + rule.getName());
                    }

                    return true;
                }
            }
        }

        // Reached when the flag is unset or no rule matched.
        return false;
    }

    @Override
    public boolean hasDisableNTLMRules() {
        return advancedFilterStorage.hasDisableNTLMRules();
    }

    @Override
    public boolean hasGetUsernameRules() {
        return advancedFilterStorage.hasGetUsernameRules();
    }

    @Override
    public boolean hasCustomAuthRules() {
        // Reads the list rather than a flag, so rules that neither read usernames nor disable NTLM
        // still count.
        List<CustomAuthRule> parsedHeaderRules = advancedFilterStorage.getParsedCustomAuth();
        return parsedHeaderRules != null && !parsedHeaderRules.isEmpty();
    }
}
