// Stand-in for the host's web-resource framework (com.atlassian.plugin.webresource.condition.UrlReadingCondition):
// decides whether a web resource is served; the decision is written into the resource's URL when
// the URL is built and read back from it when the resource is requested. The plug-in implements it.
package com.atlassian.plugin.webresource.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

public interface UrlReadingCondition {

    // Receives the <param> entries of the condition's descriptor element.
    void init(Map<String, String> params) throws PluginParseException;

    // Adds the query parameters that carry the decision to the resource's URL.
    void addToUrl(UrlBuilder urlBuilder);

    // True when the resource is to be served, read from the query parameters of its URL.
    boolean shouldDisplay(QueryParams params);
}
