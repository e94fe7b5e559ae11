/*
 * Holds the X.509 login settings as a serializable bean with a getter and setter for each value.
 * The identity regex is kept as text and compiled on first use into a transient Pattern cache.
 * setUserIdentityRegex clears that cache so the next read recompiles. After deserialization the
 * cache starts empty and is rebuilt the same way.
 */
package org.cyvino.easysso.x509;

import java.io.Serializable;
import java.util.regex.Pattern;

public class X509Settings implements Serializable
{
    /**
     * Java serialization compares this value when reading, so stored instances carrying a
     * different value are refused.
     */
    static final long serialVersionUID = 1L;

    /**
     * A new instance starts disabled, so unconfigured settings turn the X.509 check off.
     */
    private boolean x509Enabled = false;

    private String x509HeaderName;

    private String x509UserIdentityField;

    private String x509UserIdentityRegex;

    /**
     * The filter recognises "username", "email" and "fullName"; any other value yields no
     * candidates.
     */
    private String x509UserIdentityType;
    /**
     * Only the value "reject" changes behaviour when several accounts match.
     */
    private String x509ActionForMulitpleUsers;
    /**
     * Used as a Matcher replacement string, so group references such as $1 are expanded, and a
     * literal $ or backslash must be escaped.
     */
    private String x509UsernameExpression;

    /**
     * For one stage of the filter, each require flag decides whether a failure sends 403 instead
     * of passing the request on without login.
     */
    private boolean x509RequireHeader;
    private boolean x509RequireDecode;
    private boolean x509RequireClientType;
    private boolean x509RequireTrusted;
    private boolean x509RequireValid;
    /**
     * Transient, so serialization does not write it and it is null again after reading.
     */
    private transient Pattern parsedUserIdentityRegex;


	public boolean isX509enabled() {
		return x509Enabled;
	}

	public void setX509enabled(boolean x509enabled) {
		this.x509Enabled = x509enabled;
	}

	public String getHeaderName() {
		return x509HeaderName;
	}

	public void setHeaderName(String headerName) {
		this.x509HeaderName = headerName;
	}

    public String getUserIdentityField() {
        return x509UserIdentityField;
    }

    public void setUserIdentityField(String userIdentityField) {
        this.x509UserIdentityField = userIdentityField;
    }

    public String getUserIdentityRegex() {
        return x509UserIdentityRegex;
    }

    public void setUserIdentityRegex(String userIdentityRegex) {
        this.x509UserIdentityRegex = userIdentityRegex;
        // Drops the compiled pattern so that the next getParsedUserIdentityRegex call compiles the
        // new text instead of returning the old one.
        this.parsedUserIdentityRegex = null;
    }

    public String getUserIdentityType() {
        return x509UserIdentityType;
    }

    public void setUserIdentityType(String userIdentityType) {
        this.x509UserIdentityType = userIdentityType;
    }

    public String getActionForMulitpleUsers() {
        return x509ActionForMulitpleUsers;
    }

    public void setActionForMulitpleUsers(String actionForMulitpleUsers) {
        this.x509ActionForMulitpleUsers = actionForMulitpleUsers;
    }

    public boolean isRequireHeader() {
        return x509RequireHeader;
    }

    public void setRequireHeader(boolean requireHeader) {
        this.x509RequireHeader = requireHeader;
    }

    public boolean isRequireDecode() {
        return x509RequireDecode;
    }

    public void setRequireDecode(boolean requireDecode) {
        this.x509RequireDecode = requireDecode;
    }

    public boolean isRequireClientType() {
        return x509RequireClientType;
    }

    public void setRequireClientType(boolean requireClientType) {
        this.x509RequireClientType = requireClientType;
    }

    public boolean isRequireTrusted() {
        return x509RequireTrusted;
    }

    public void setRequireTrusted(boolean requireTrusted) {
        this.x509RequireTrusted = requireTrusted;
    }

    public boolean isRequireValid() {
        return x509RequireValid;
    }

    public void setRequireValid(boolean requireValid) {
        this.x509RequireValid = requireValid;
    }

    public String getUsernameExpression() {
        return x509UsernameExpression;
    }

    public void setUsernameExpression(String usernameExpression) {
        this.x509UsernameExpression = usernameExpression;
    }

    /**
     * Returns null for a null or empty regex, which callers treat as no transformation. An invalid
     * regex throws PatternSyntaxException on every call, because nothing gets cached. The method
     * is not synchronised, so concurrent first calls may each compile, and the last assignment is
     * kept.
     */
    public Pattern getParsedUserIdentityRegex() {
        if (parsedUserIdentityRegex == null && x509UserIdentityRegex != null && !x509UserIdentityRegex.isEmpty()) {
            parsedUserIdentityRegex = Pattern.compile(x509UserIdentityRegex);
        }
        return parsedUserIdentityRegex;
    }
}
