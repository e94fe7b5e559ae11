// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.auth.LoginUriProvider): only the
// members this plug-in calls.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    // The address of the host's login page, which sends the user to returnUri after logging in.
    URI getLoginUri(URI returnUri);
}
