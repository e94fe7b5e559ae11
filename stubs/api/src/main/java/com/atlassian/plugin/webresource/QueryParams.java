// Stand-in for the host's web-resource framework (com.atlassian.plugin.webresource.QueryParams): the
// query parameters of a web resource's URL; only the members this plug-in calls.
package com.atlassian.plugin.webresource;

public interface QueryParams {

    // The value of the named parameter, or null when the URL has none.
    String get(String key);
}
