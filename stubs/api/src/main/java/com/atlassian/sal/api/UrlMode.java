// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.UrlMode): which form of the base URL
// ApplicationProperties returns; only the constants this plug-in uses.
package com.atlassian.sal.api;

public enum UrlMode {
    // the configured public base URL (scheme, host, port and context path)
    CANONICAL
}
