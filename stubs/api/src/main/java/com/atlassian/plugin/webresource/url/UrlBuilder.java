// Stand-in for the host's web-resource framework (com.atlassian.plugin.webresource.url.UrlBuilder):
// collects the query parameters of a web resource's URL; only the members this plug-in calls.
package com.atlassian.plugin.webresource.url;

public interface UrlBuilder {

    // Adds the parameter key=value to the URL's query string.
    void addToQueryString(String key, String value);
}
