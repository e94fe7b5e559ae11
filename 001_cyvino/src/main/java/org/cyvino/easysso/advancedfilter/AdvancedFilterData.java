/*
 * Holds the advanced filter settings sent back by the GET handler: two flags that default to false
 * and the raw stored custom-auth and X.509 text, with JAXB field annotations deciding how it is
 * written out.
 */
package org.cyvino.easysso.advancedfilter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AdvancedFilterData implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible while the class changes.
     */
    private static final long serialVersionUID = -1994821414788573729L;

    @XmlElement
    private boolean cookieEnabled = false;

    @XmlElement
    private boolean allowRestCollector = false;

    @XmlElement
    private String customAuthRules;

    @XmlElement
    private String x509Settings;

    public boolean isCookieEnabled() {
        return cookieEnabled;
    }

    public void setCookieEnabled(final boolean cookieEnabled) {
        this.cookieEnabled = cookieEnabled;
    }

    /**
     * With field access, JAXB names the element after the field, customAuthRules, not after this
     * getter.
     */
    public String getCustomAuth() {
        return customAuthRules;
    }

    public void setCustomAuth(String customAuth) {
        this.customAuthRules = customAuth;
    }

    public String getX509Settings() {
        return this.x509Settings;
    }

    public void setX509Settings(final String x509Settings) {
        this.x509Settings = x509Settings;
    }

    public boolean isAllowRestCollector() {
        return allowRestCollector;
    }

    public void setAllowRestCollector(boolean allowRestCollector) {
        this.allowRestCollector = allowRestCollector;
    }
}
