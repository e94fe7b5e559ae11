/*
 * Decides whether to show the SAML login button by computing the answer when a web-resource URL is
 * built and reading it back when the resource is requested. addToUrl checks the licence and the
 * stored SAML settings, then writes true or false into the query string.
 * shouldDisplay(QueryParams) only parses that parameter. The two sides share nothing but the
 * parameter name.
 */
package org.cyvino.easysso.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.easysso.license.LicenceStateManager;

/**
 * Determines whether to display the Saml login button.
 *
 * The decision is passed through a query param.
 */
public class UrlReadingSamlButtonCondition implements UrlReadingCondition {

    public static final Logger log = LoggerFactory.getLogger(UrlReadingSamlButtonCondition.class);

    /**
     * Query-string key written by addToUrl and read back by shouldDisplay(QueryParams).
     */
    public static final String SAML_BUTTON_CONDITION_PARAMETER = "samlLoginButton";

    private final SAMLStorage samlStorage;

    private final LicenceStateManager licenceStateManager;

    public UrlReadingSamlButtonCondition(SAMLStorage samlStorage, LicenceStateManager licenceStateManager) {
        this.samlStorage = samlStorage;
        this.licenceStateManager = licenceStateManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public void addToUrl(UrlBuilder builder) {
        builder.addToQueryString(SAML_BUTTON_CONDITION_PARAMETER, String.valueOf(shouldDisplay()));
    }

    @Override
    public boolean shouldDisplay(QueryParams queryParams) {
        String parameterValue = queryParams.get(SAML_BUTTON_CONDITION_PARAMETER);
        log.debug("Should Display Saml Login Button: " + parameterValue);
        // parseBoolean accepts only "true", in any letter case. A missing (null) or other value
        // gives false, so the button stays hidden.
        return Boolean.parseBoolean(parameterValue);
    }

    /**
     * Checks run in order and the first failure returns false: valid licence, a stored entity,
     * SAML allowed, then the button setting. The null check must come before the isSamlAllow call.
     */
    private boolean shouldDisplay() {
        if (!licenceStateManager.validateCyviNoLicence()) {
            log.debug("Not presenting saml login button because cyvino licence invalid");
            return false;
        }

        SAMLEntity samlEntity = samlStorage.getSAMLEntity();
        if (samlEntity == null) {
            log.debug("Not presenting saml login button because no entity is stored");
            return false;
        }

        if (!samlEntity.isSamlAllow()) {
            log.debug("Not presenting saml login button because saml is not enabled");
            return false;
        }

        if (!samlEntity.isSamlLoginButton()) {
            log.debug("Not presenting saml login button, because login button setting not enabled");
            return false;
        }

        log.debug("Setting saml login button condition to true in url params");
        return true;
    }
}
