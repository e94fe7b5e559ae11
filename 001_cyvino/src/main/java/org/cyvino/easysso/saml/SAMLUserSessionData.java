/*
 * Serializable holder for a session index and a NameID format and value. The constructor sets all
 * three fields and there are no setters; the empty-string initializers are overwritten, so passing
 * null leaves null.
 */
package org.cyvino.easysso.saml;

import java.io.Serializable;

public class SAMLUserSessionData implements Serializable {
    /**
     * Changing this value stops instances serialized earlier from deserializing.
     */
    private static final long serialVersionUID = -5038285696431876521L;
    private String sessionIndex = "";
    private String nameIdFormat = "";
    private String nameIDValue = "";

    public SAMLUserSessionData(String sessionIndex, String nameIdFormat, String nameIDValue) {
        this.sessionIndex = sessionIndex;
        this.nameIdFormat = nameIdFormat;
        this.nameIDValue = nameIDValue;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public String getNameIDValue() {
        return nameIDValue;
    }
}
