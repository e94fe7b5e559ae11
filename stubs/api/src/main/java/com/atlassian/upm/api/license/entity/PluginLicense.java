// Stand-in for the marketplace licence manager's API (com.atlassian.upm.api.license.entity.PluginLicense):
// an installed plug-in licence; only the members this plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.util.Date;

public interface PluginLicense {

    // What is wrong with the licence (expired, wrong version, ...), or none when nothing is.
    Option<String> getError();

    boolean isEvaluation();

    boolean isActive();

    boolean isValid();

    boolean isDataCenter();

    LicenseType getLicenseType();

    // When the licence ends, or none when it does not.
    Option<Date> getExpiryDate();

    // When the licence's maintenance (updates and support) ends, or none when it does not.
    Option<Date> getMaintenanceExpiryDate();
}
