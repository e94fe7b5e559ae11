// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.ApplicationProperties): only the
// members this plug-in calls.
package com.atlassian.sal.api;

import java.io.File;

public interface ApplicationProperties {

    // The application's base URL in the given form, without a trailing slash.
    String getBaseUrl(UrlMode urlMode);

    // The application's home directory, or null when it has none.
    File getHomeDirectory();

    // A short name of the application, e.g. "conf" for the wiki server.
    String getPlatformId();
}
