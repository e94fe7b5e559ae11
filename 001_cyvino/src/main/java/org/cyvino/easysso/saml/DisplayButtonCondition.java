/*
 * Acts as a web-fragment condition that shows the SAML login button only when the CyviNo licence
 * validates and the stored SAML entity exists with both SAML allowed and its login-button flag
 * set.
 */
package org.cyvino.easysso.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.cyvino.easysso.license.LicenceStateManager;

/**
 * Check if login button should be on page
 */
public class DisplayButtonCondition implements Condition {
    private final SAMLStorage samlStorage;
    private final LicenceStateManager licenceStateManager;

    public DisplayButtonCondition(SAMLStorage samlStorage, LicenceStateManager licenceStateManager) {
        this.samlStorage = samlStorage;
        this.licenceStateManager = licenceStateManager;
    }

    @Override
    public void init(Map<String, String> stringStringMap) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        // The licence is checked first, so SAML storage is not read at all when the licence fails;
        // the context map is ignored.
        if(!licenceStateManager.validateCyviNoLicence()) return false;
        SAMLEntity e = samlStorage.getSAMLEntity();
        return e != null && e.isSamlAllow() && e.isSamlLoginButton();
    }
}
