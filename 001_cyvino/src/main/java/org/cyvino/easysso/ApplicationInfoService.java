/*
 * Declares the per-application settings and lookups the SSO code relies on: URI endings and allow
 * or exclude lists for request filtering, session attribute keys, display names and example log
 * paths for admin pages, cluster facts such as node ids and counts, and group listings.
 * Implementations supply the values, and the interface itself holds no state and sets no call
 * order. Only setLogLevel returns nothing; every other member is a query.
 */
package org.cyvino.easysso;

import jakarta.servlet.ServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvino.easysso.saml.SAMLURLExcludeRules;

public interface ApplicationInfoService<T> {

    String[] getSAMLExcludes(SAMLURLExcludeRules rules);

    String[] getGlobalAllowedURIArray();

    String getLoginURIEnding();

    String getLogoutURIEnding();

    String[] doNotRedirectURIs();

    String getHttpAnonymousNameParameter();

    String getLoggedOutKeyAttribute();

    String getLoggedInKeyAttribute();

    String getApplicationName();

    String getApplicationDisplayName();

    String getExampleLogPathWindows();

    String getExampleLogPathUnix();

    String getDefaultExcludes();

    String getDefaultJespaLogPath();

    String getApplicationLogPath();

    String getConfigKey();

    String getSessionTimestampAttribute();

    String getPluginKey();

    String getApplicationSpecificDataStorage();

    String getBaseUrl();

    boolean hasTFA();

    boolean hasOpenID();

    boolean hasRestCollector();

    String getStateKey();

    String getOldStateKey();

    /**
     * Keys are integers; the admin servlet passes this map unchanged to the SAML page as
     * groupList.
     */
    Map<Integer, String> getAllGroups();

    /**
     * Return true if running on Data Center
     */
    boolean isDataCenter();

    /**
     * Returns all nodes.
     */
    Set<String> getAllNodes();

    int getNumberNodes();

    String getNodeId();

    List<String> invalidationExcludeList();

    String getLoginRedirectParameter();

    boolean bitbucketHttpScmEnabled();

    String getMarketplaceAppId();

    String[] getDisallowedExcludes();

    boolean isURLInSystemWhitelist(String url);

    void setLogLevel(String logger, String level);

    boolean isUrlPublic(ServletRequest servletRequest);
}
