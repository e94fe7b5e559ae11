// Stand-in for the host's outbound whitelist (com.atlassian.plugins.whitelist.OutboundWhitelist):
// only the members this plug-in calls.
package com.atlassian.plugins.whitelist;

import java.net.URI;

public interface OutboundWhitelist {

    // True when the administrator's whitelist admits uri.
    boolean isAllowed(URI uri);
}
