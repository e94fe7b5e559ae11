// Stand-in for the marketplace licence manager's API (com.atlassian.upm.api.license.entity.LicenseType):
// the kind of a plug-in licence; the plug-in shows its name, e.g. COMMERCIAL as "Commercial".
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    COMMERCIAL
}
