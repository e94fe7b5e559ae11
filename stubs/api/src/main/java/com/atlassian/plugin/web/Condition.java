// Stand-in for the host's plug-in framework (com.atlassian.plugin.web.Condition): decides whether a
// web fragment (link, panel, ...) is shown; the plug-in implements it.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface Condition {

    // Receives the <param> entries of the condition's descriptor element.
    void init(Map<String, String> params) throws PluginParseException;

    // True when the fragment is to be shown; context holds the page's rendering context.
    boolean shouldDisplay(Map<String, Object> context);
}
