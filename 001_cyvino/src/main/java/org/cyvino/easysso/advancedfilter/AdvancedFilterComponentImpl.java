package org.cyvino.easysso.advancedfilter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.advancedfilter.api.AdvancedFilterComponent;
import org.cyvino.easysso.filter.FilterTools;

@Component
public class AdvancedFilterComponentImpl implements AdvancedFilterComponent {

    private final Logger log = Logger.getLogger(AdvancedFilterComponentImpl.class);

    /** Legacy cookie value, still accepted alongside the base URL derived one. */

    private static final String OLD_COOKIE_VALUE = "NTZjYTE2YWE3MjRmZDhiMTg3YWIzNjExOGE0M2U4OWQ";

    /**
     * Pairs a base URL with the cookie value computed from it; the pair is replaced as a whole, so
     * key and value always belong together.
     */
    private AbstractMap.SimpleEntry<String, String> baseUrlCookie = new AbstractMap.SimpleEntry<String, String>("", "");

    private final AdvancedFilterStorageComponent advancedFilterStorage;
    private final ApplicationInfoService applicationInfoService;

    @Autowired
    public AdvancedFilterComponentImpl(AdvancedFilterStorageComponent advancedFilterStorage, ApplicationInfoService applicationInfoService) {
        this.advancedFilterStorage = advancedFilterStorage;
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public boolean filterCookieValue(String cookieValue) {
        // The argument must be non-null, because equals is called on it; either the derived value
        // or the constant is accepted.
        return cookieValue.equals(getCookieValue()) || cookieValue.equals(OLD_COOKIE_VALUE);
    }

    @Override
    public boolean isCookieFilteringEnabled() {
        return advancedFilterStorage.isCookieFilteringEnabled();
    }

    @Override
    public boolean isIgnoreRestRequest(HttpServletRequest hreq) {
        FilterTools filterTools = new FilterTools();
        for (String disallowedExclude : applicationInfoService.getDisallowedExcludes()) {
            if (filterTools.shouldExcludeUrlPattern(hreq, disallowedExclude)) {
                if (log.isDebugEnabled())
                    log.debug(String.format("Allowed request by filter: %s", disallowedExclude));
                return false;
            }
        }
        // Example: with allowRestCollector true, /rest/collectors/1.0/x returns false, while
        // /rest/api/2/issue returns true; with it false, both return true.
        if (filterTools.shouldExcludeUrlPattern(hreq, "/rest/*")) {
            // Built only for the debug messages; the query string is appended with "?" when
            // present.
            final String url = hreq.getRequestURL().append(hreq.getQueryString() == null ? "" : "?" + hreq.getQueryString()).toString();
            if (advancedFilterStorage.isAllowRestCollector() && filterTools.shouldExcludeUrlPattern(hreq, "/rest/collectors/*")) {
                if (log.isDebugEnabled())
                    log.debug(String.format("Allowed request by filter: /rest/collectors/*. URL: %s", url));
                return false;
            } else {
                if (log.isDebugEnabled())
                    log.debug(String.format("Excluded request by filter: /rest/*. URL: %s", url));
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the base URL bytes with SHA-256, turns the raw digest bytes into a String, and
     * URL-encodes that as UTF-8 so it can be sent as a cookie value; both exceptions are logged
     * and yield null.
     */
    private String generateCookieValue(String baseURL) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(baseURL.getBytes());
            byte[] digestedData = messageDigest.digest();
            String hashed = new String(digestedData);
            return URLEncoder.encode(hashed,"UTF-8");
        } catch (NoSuchAlgorithmException e) {
            log.warn("Could not digest cookie value", e);
            return null;
        } catch (UnsupportedEncodingException e) {
            log.warn("Could not url encode cookie value", e);
            return null;
        }
    }

    @Override
    public String getCookieValue() {
        String baseUrl = applicationInfoService.getBaseUrl();
        // Recomputes only when the base URL differs from the cached key, so the digest runs once
        // per base URL change rather than on every request.
        if (!this.baseUrlCookie.getKey().equals(baseUrl)) {
            this.baseUrlCookie = new AbstractMap.SimpleEntry<String, String>(baseUrl, generateCookieValue(baseUrl) );
        }
        return baseUrlCookie.getValue();
    }

}
