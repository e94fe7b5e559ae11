// Stand-in for the marketplace licence manager's API (com.atlassian.upm.api.license.PluginLicenseManager):
// only the members this plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    // The licence installed for this plug-in, or none when there is none.
    Option<PluginLicense> getLicense();
}
