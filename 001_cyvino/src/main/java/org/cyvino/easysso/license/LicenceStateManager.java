/*
 * Works out licence state for the EasySSO plugin and the Jespa NTLM library by combining the
 * plugin licence from the licence manager with Jespa details that NTLMFileManager reads from a
 * file. getLicenseDetails builds a display map that holds jespaStatus (0–4) and a combined
 * licenseStatus, looked up in STATUSES from jespaStatus and an EasySSO status (0–3).
 * isJespaLicenceValid reads jespaStatus back from that map, and the validate methods only wrap the
 * validity checks with debug logging. Plugin-licence checks go through getLicenseIfNoErrors, which
 * treats a licence carrying an error as absent. fillLicenseData separately fills a view parameter
 * map with licence type, validity and days left.
 */
package org.cyvino.easysso.license;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.plugins.techtimecore.api.license.LicenseStateManagerHelpers;

@Component
@ExportAsService({LicenceStateManager.class})
public class LicenceStateManager {

    private static final Logger log = Logger.getLogger(LicenceStateManager.class);

    private final PluginLicenseManager licenseStorageManager;

    private final NTLMFileManager ntlmFileManager;

    // Labels for the status codes set in getLicenseDetails; EASYSSO_LICENSE_STATUS.length, which
    // is 4, is also the row width used to index STATUSES.
    private String[] JESPA_LICENSE_STATUS = new String[]{ "NONE", "TRIAL", "TRIAL EXPIRED", "PRODUCTION LIMITED", "PRODUCTION PREMIUM"};
    private String[] EASYSSO_LICENSE_STATUS = new String[]{ "NONE", "TRIAL", "TRIAL EXPIRED", "PRODUCTION" };
    // indexed by jespaStatus * EASYSSO_LICENSE_STATUS.length + easySSOStatus
    public Integer[] STATUSES = new Integer[]{
            0, 0, 0, 0, 0,
            1, 0, 1, 0, 1,
            0, 2, 0, 1, 0,
            2, 0, 1, 0, 2
    };

    @Autowired
    public LicenceStateManager(PluginLicenseManager licenseStorageManager, NTLMFileManager ntlmFileManager) {
        this.licenseStorageManager = licenseStorageManager;
        this.ntlmFileManager = ntlmFileManager;
    }

    public boolean validateJespaLicence() {
        if (isJespaLicenceValid()) {
                log.debug("Jespa Licence now valid");
            return true;
        } else {
                log.debug("Jespa Licence now invalid");
            return false;
        }
    }


    public boolean validateCyviNoLicence(){
        if(cyviNoLicenseIsValid()) {
                log.debug("CyviNo Licence now valid");
            return true;
        } else {
                log.debug("CyviNo Licence now invalid");
            return false;
        }
    }

    // Jespa statuses 1, 3 and 4 count as valid and 0 never does. Status 2 (trial over) counts only
    // when EasySSO holds an error-free non-evaluation licence. Any exception while building or
    // reading the map yields false.
    public boolean isJespaLicenceValid() {
        try {
                // getLicenseDetails runs on every check, so nothing is cached at this level.
                Map<String, Object> map = getLicenseDetails();
                if (!map.containsKey("jespaStatus")) {
                    log.debug("Jespa licence status not in licence map, returning false");
                    return false;
                }

                Integer status =  (Integer)map.get("jespaStatus");
                if (status == 0) {
                    log.debug("Jespa License status 0 : none");
                    return false;
                } else if (status == 2) {
                    if(cyviNoLicenceIsProduction()) return true;
                    else {
                        log.warn("IOPLEX Jespa License has expired, please either obtain production license for EasySSO or both EasySSO and Jespa");
                        return false;
                    }
                } else return true;
        } catch(Exception e) {
            log.error("Cannot read Jespa license", e);
            return false;
        }
    }

    // True only for a licence that is present, reports no error and is not an evaluation; any
    // exception gives false.
    private boolean cyviNoLicenceIsProduction() {
        try {
            Option<PluginLicense> license = getLicenseIfNoErrors();
            if(!license.isDefined()) {
                return false;
            }

            if(license.get().getError().isDefined()) {
                log.warn("The current licence you have is not valid. Please renew the licence for EasySSO plugin.");
                return false;
            }

            if(!license.get().isEvaluation()) {
                return true;
            } else return false;
        } catch (Exception e) {
            log.warn("Unexpected license error. Please update EasySSO.");
            return false;
        }
    }

    // Valid means a licence exists and reports no error, so evaluation licences count as valid
    // here.
    public boolean cyviNoLicenseIsValid() {
        try {
            return getLicenseIfNoErrors().isDefined();
        } catch (Exception e) {
            log.warn("Unexpected license error. Please update EasySSO.");
            return false;
        }
    }

    // Returns none both when no licence is installed and when the installed one reports an error,
    // so callers cannot tell the two cases apart.
    private Option<PluginLicense> getLicenseIfNoErrors() {
        Option<PluginLicense> license = licenseStorageManager.getLicense();
        if(!license.isDefined()) {
            return Option.none();
        }
        if(license.get().getError().isDefined()) {
            // only warn occasionally, otherwise log at debug level
            if (((System.currentTimeMillis() & 0x001FFFFF) >> 16) == 0) {
                log.warn("The current licence you have is not valid. Please renew the licence for EasySSO plugin.");
            } else {
                log.debug("The current licence you have is not valid. Please renew the licence for EasySSO plugin.");
            }
            return Option.none();
        }

        return license;
    }

    // Starts from the Jespa map read from file and adds ioplexJespaLicense, licenseMode,
    // jespaStatus and licenseStatus to it before returning it. Without a non-empty description
    // entry, jespaStatus stays 0 and only the EasySSO status affects licenseStatus.
    public Map<String, Object> getLicenseDetails() {
        Map<String, Object> map = this.ntlmFileManager.getJespaLicenceDetailsFromFile();
        if (map == null) {
            map = new HashMap();
        }

        int jespaStatus = 0;
        int easySSOStatus = 0;

        Option<PluginLicense> easySSOLicense = this.licenseStorageManager.getLicense();
        // EasySSO status is 0 for no licence, 1 for an active evaluation, 2 for an inactive
        // evaluation, and 3 for any non-evaluation licence, whether active or not.
        if (easySSOLicense.isDefined()) {
            PluginLicense pluginLicense = easySSOLicense.get();
            if (pluginLicense.isEvaluation() && pluginLicense.isActive()) {
                easySSOStatus = 1;
            } else if (pluginLicense.isEvaluation() && !pluginLicense.isActive()) {
                easySSOStatus = 2;
            } else {
                easySSOStatus = 3;
            }
        }

        String description = (String)map.get("description");
        if(description != null && !description.equals("")){
            long current;
            // -2 marks a missing expiration entry, kept apart from -1 (expired) and 0 (expires
            // today).
            int expirationDays = -2;
            if (map.containsKey("expiration")) {
                // The cast expects the file map to store expiration as a Long of seconds;
                // getExpirationDaysJoda scales it to milliseconds.
                Long expirationTime = (Long)map.get("expiration");
                current = System.currentTimeMillis();
                expirationDays = getExpirationDaysJoda(expirationTime, current);
            }

            // Any description containing "trial", in any letter case, is treated as the Jespa
            // trial key; everything else is treated as a purchased key.
            if (description.toLowerCase().contains("trial")) {
                map.put("ioplexJespaLicense", "Jespa Free Licensing Key");
                if (expirationDays == -1) {
                    map.put("licenseMode", "Trial period finished, production mode, up to 25 users");
                    jespaStatus = 2;
                } else {
                    String daysLeft;
                    if (expirationDays == 0) {
                        daysLeft = "expires today";
                    } else {
                        daysLeft = expirationDays + " days left";
                    }

                    map.put("licenseMode", "Trial period, " + daysLeft + ", unlimited users");
                    jespaStatus = 1;
                }
            } else {
                map.put("ioplexJespaLicense", description);
                // A null or non-positive userLimit means unlimited users and status 4; a positive
                // one gives status 3.
                Integer userLimit = (Integer)map.get("userLimit");
                String userLimitText = "unlimited users";
                jespaStatus = 4;
                if (userLimit != null && userLimit.intValue() > 0) {
                    userLimitText = "up to " + userLimit + " users";
                    jespaStatus = 3;
                }

                // The mode text follows the EasySSO licence, not Jespa's: only a non-evaluation
                // plugin licence is shown as production.
                if (easySSOStatus == 3) {
                    map.put("licenseMode", "Production mode, " + userLimitText);
                } else {
                    map.put("licenseMode", "Trial mode, " + userLimitText);
                }
            }
        }

        map.put("jespaStatus", jespaStatus);
        // Example: a Jespa trial (1) with an active EasySSO evaluation (1) gives index 1*4+1 = 5,
        // which holds 1; the largest possible index is 4*4+3 = 19.
        int index = jespaStatus * EASYSSO_LICENSE_STATUS.length + easySSOStatus;
        int status = STATUSES[index];
        map.put("licenseStatus", Integer.valueOf(status));
        return map;
    }

    // Reports Data Center or Server from the installed licence, or Unknown when none is installed.
    public String getLicensePlatform() {
        Option<PluginLicense> license = this.licenseStorageManager.getLicense();
        return license.isDefined() ? (((PluginLicense)license.get()).isDataCenter() ? "Data Center" : "Server") : "Unknown";
    }

    // Without a licence the defaults stand: Unlicensed, not valid, expired, 0 days left and an
    // empty platform.
    public void fillLicenseData(Map<String, Object> params) {
        String pluginLicenseTypeText = "Unlicensed";
        boolean licenseIsValid = false;
        boolean licenseIsExpired = true;
        int licenseDaysLeft = 0;
        Option<PluginLicense> licenseOption = this.licenseStorageManager.getLicense();
        if (licenseOption != null && licenseOption.isDefined()) {
            PluginLicense license = licenseOption.get();
            Optional<Long> expiryDateOptional;
            // Evaluation and Data Center licences count days to licence expiry, while other
            // licences count to maintenance expiry. The type text is the licence type name with
            // only its first letter in capitals, so COMMERCIAL becomes Commercial.
            if (license.isEvaluation()) {
                expiryDateOptional = LicenseStateManagerHelpers.getExpiryMillis(license, LicenseStateManagerHelpers.ExpiryTypes.LICENSE);
                pluginLicenseTypeText = "Evaluation";
            } else if (license.isDataCenter()) {
                expiryDateOptional = LicenseStateManagerHelpers.getExpiryMillis(license, LicenseStateManagerHelpers.ExpiryTypes.LICENSE);
                pluginLicenseTypeText = StringUtils.capitalize(license.getLicenseType().name().toLowerCase());
            } else {
                expiryDateOptional = LicenseStateManagerHelpers.getExpiryMillis(license, LicenseStateManagerHelpers.ExpiryTypes.MAINTENANCE);
                pluginLicenseTypeText = StringUtils.capitalize(license.getLicenseType().name().toLowerCase());
            }

            // Days.daysBetween counts whole days, so less than 24 hours left gives 0, which does
            // not count as expired. With no expiry date, days left stay 0 and the licence is not
            // marked expired.
            if (expiryDateOptional.isPresent()) {
                DateTime expiryDate = new DateTime(expiryDateOptional.get());
                licenseDaysLeft = Days.daysBetween(new DateTime(), expiryDate).getDays();
            }

            // Validity comes from the licence itself and is reported independently of the expiry
            // computed here.
            licenseIsValid = license.isValid();
            licenseIsExpired = licenseDaysLeft < 0;
            if (licenseIsExpired) {
                pluginLicenseTypeText = pluginLicenseTypeText + "/Expired";
            }
        }

        params.put("pluginLicensePlatform", licenseOption.isDefined() ? (((PluginLicense)licenseOption.get()).isDataCenter() ? "Data Center" : "Server") : "");
        params.put("licenseIsValid", licenseIsValid);
        params.put("licenseIsExpired", licenseIsExpired);
        params.put("licenseDaysLeft", licenseDaysLeft);
        params.put("pluginLicense", pluginLicenseTypeText);
    }

    // Takes the expiry in seconds and the current time in milliseconds. A positive gap gives whole
    // days, truncated: 36 hours left gives 1 and 5 hours gives 0. A gap of zero or less gives -1,
    // and a null expirationSeconds throws NullPointerException on unboxing.
    public static int getExpirationDaysJoda(Long expirationSeconds, long currentTime) {
        long expiration = expirationSeconds.longValue() * 1000L;
        Duration duration = new Duration(currentTime, expiration);
        long diff = duration.getMillis();
        int expirationDays;
        if (diff > 0L) {
            expirationDays = (int)duration.getStandardDays();
        } else {
            expirationDays = -1;
        }

        return expirationDays;
    }

}
