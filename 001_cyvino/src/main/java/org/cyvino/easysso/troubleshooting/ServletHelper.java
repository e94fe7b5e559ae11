/*
 * Shared helpers for the troubleshooting servlets: admin and system-admin checks against the SAL
 * UserManager, a login redirect that returns to the current URL, and the footer and licence values
 * every page template needs. The permission checks never throw. A missing user, a failed check or
 * any exception gives false, with an error logged. Static forms of the checks take the UserManager
 * as an argument, and the instance forms pass in the injected one.
 */
package org.cyvino.easysso.troubleshooting;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.license.LicenceStateManager;

@Component
public class ServletHelper {
    private static final Logger log = Logger.getLogger(ServletHelper.class);
    private final ApplicationInfoService applicationInfoService;
    private final LicenceStateManager licenceStateManager;
    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;

    @Autowired
    public ServletHelper(
            ApplicationInfoService applicationInfoService,
            LicenceStateManager licenceStateManager,
            LoginUriProvider loginUriProvider,
            UserManager userManager
    ) {
        this.applicationInfoService = applicationInfoService;
        this.licenceStateManager = licenceStateManager;
        this.loginUriProvider = loginUriProvider;
        this.userManager = userManager;
    }

    /**
     * Adds template keys to the caller's map and overwrites entries with the same name. The
     * platform is 'Data Center' or 'Server' for display and 'datacenter' or 'server' for URLs.
     * Licence keys come from LicenceStateManager.fillLicenseData, and keys put after that call
     * replace any of its entries with the same name.
     */
    public void insertFooterAndLicenceValues(Map<String, Object> map) {
        map.put("applicationPlatform", applicationInfoService.isDataCenter() ? "Data Center" : "Server");
        map.put("pluginKey", applicationInfoService.getPluginKey());
        licenceStateManager.fillLicenseData(map);
        map.put("copyrightStartYear", "2008");
        map.put("marketplaceAppId", applicationInfoService.getMarketplaceAppId());
        map.put("pluginFamily", "easysso");
        map.put("applicationPlatformForUrl", applicationInfoService.isDataCenter() ? "datacenter" : "server");
        // capitalize upper-cases only the first character, e.g. 'jira' becomes 'Jira'; a null name
        // stays null.
        map.put("applicationNameCapitalized", StringUtils.capitalize(applicationInfoService.getApplicationName()));
    }

    public boolean isAdmin(HttpServletRequest request) {
        return isAdmin(request, userManager);
    }

    /**
     * Logs an error and returns false when no user is logged in for the request or the user is not
     * an admin. The catch turns any exception from the UserManager into false as well, without
     * logging the exception itself.
     */
    public static boolean isAdmin(HttpServletRequest request, UserManager userManager) {
        try {
            UserProfile user = userManager.getRemoteUser(request);
            if (user == null) {
                log.error(String.format("Unauthorized access. user is null"));
                return false;
            }
            if (userManager.isAdmin(user.getUserKey())) {
                return true;
            } else {
                log.error(String.format("Unauthorized access. User: %s. Userkey: %s",
                        user.getUsername(),
                        user.getUserKey().getStringValue()
                ));
                return false;
            }
        } catch (Exception e) {
            log.error(String.format("Unable to check if user is an admin"));
            return false;
        }
    }

    public boolean isSystemAdmin(HttpServletRequest request) {
        return isSystemAdmin(request, userManager);
    }

    /**
     * A user passes only if UserManager reports them as both admin and system admin. A non-admin
     * fails the first check and an admin without system rights fails the second, and each case
     * logs its own message.
     */
    public static boolean isSystemAdmin(HttpServletRequest request, UserManager userManager) {
        try {
            UserProfile user = userManager.getRemoteUser(request);
            if (user == null) {
                log.error(String.format("Unauthorized access. user is null"));
                return false;
            }
            UserKey userKey = user.getUserKey();
            if (!userManager.isAdmin(userKey)) {
                log.error(String.format("Unauthorized access. User: %s. Userkey: %s",
                        user.getUsername(),
                        userKey.getStringValue()));
                return false;
            } else if (userManager.isSystemAdmin(userKey)) {
                return true;
            } else {
                log.error(String.format("Unauthorized access. Admin: %s. Userkey: %s",
                        user.getUsername(),
                        userKey.getStringValue()));
                return false;
            }
        } catch (Exception e) {
            log.error(String.format("Unable to check if user is a system admin"));
            return false;
        }
    }

    public void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The current URL, query string included, is passed to LoginUriProvider as the return
        // address, so after login the user comes back to the same page.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the full request URL and adds '?a=1' when the query string is a=1. URI.create
     * throws IllegalArgumentException if the result is not a valid URI.
     */
    public URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}
