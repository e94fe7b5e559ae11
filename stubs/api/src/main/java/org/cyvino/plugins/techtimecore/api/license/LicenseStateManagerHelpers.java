// Small working replacement of the maker's techtimecore plug-in (org.cyvino.plugins.techtimecore.api.license.LicenseStateManagerHelpers): only the members this plug-in calls.
package org.cyvino.plugins.techtimecore.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Date;
import java.util.Optional;

/**
 * Reads expiry dates of a marketplace licence.
 */
public final class LicenseStateManagerHelpers {

    /** Which expiry date to read. */
    public enum ExpiryTypes {
        LICENSE,
        MAINTENANCE
    }

    private LicenseStateManagerHelpers() {
    }

    /**
     * The licence's expiry date (LICENSE) or maintenance expiry date (MAINTENANCE) in milliseconds
     * since the epoch; empty when the licence has no such date.
     */
    public static Optional<Long> getExpiryMillis(PluginLicense license, ExpiryTypes expiryType) {
        Option<Date> date = expiryType == ExpiryTypes.LICENSE
                ? license.getExpiryDate()
                : license.getMaintenanceExpiryDate();
        if (date == null || !date.isDefined()) {
            return Optional.empty();
        }
        return Optional.of(date.get().getTime());
    }
}
