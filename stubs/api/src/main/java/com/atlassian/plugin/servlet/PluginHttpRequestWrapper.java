// Stand-in for the host's plug-in framework (com.atlassian.plugin.servlet.PluginHttpRequestWrapper):
// the wrapper the host puts around a request before handing it to a plug-in's servlet or filter.
// It adds nothing the plug-in calls; every call goes to the wrapped request.
package com.atlassian.plugin.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class PluginHttpRequestWrapper extends HttpServletRequestWrapper {

    public PluginHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
