/*
 * Data holder for one custom-authentication rule. It records where to look (a header or request
 * attribute, by name) and what a match does: supply the username, disable NTLM, or both. It also
 * holds the IP whitelist that limits the rule. CustomAuthSupplier builds instances from JSON with
 * the no-arg constructor and setters; the full constructor goes through the same setters.
 */
package org.cyvino.easysso.customauth;

import org.cyvino.easysso.filter.ipfilter.IPFilterData;

public class CustomAuthRule {

    /**
     * CustomAuthSupplier maps the JSON type string onto these two values regardless of letter
     * case.
     */
    public enum Type {
        HEADER,
        ATTRIBUTE
    }

    private Type type;

    private String name;

    private boolean getUsername;

    private boolean disableNTLM;

    private IPFilterData ipFilterData;

    public CustomAuthRule() {
    }

    public CustomAuthRule(Type type, String name, boolean getUsername, boolean disableNTLM, IPFilterData ipFilterData) {
        this.setType(type);
        this.setName(name);
        this.setGetUsername(getUsername);
        this.setDisableNTLM(disableNTLM);
        this.setIpFilter(ipFilterData);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGetUsername() {
        return this.getUsername;
    }

    public void setGetUsername(boolean getUsername) {
        this.getUsername = getUsername;
    }

    public boolean isDisableNTLM() {
        return disableNTLM;
    }

    public void setDisableNTLM(boolean disableNTLM) {
        this.disableNTLM = disableNTLM;
    }

    public IPFilterData getIpFilter() {
        return ipFilterData;
    }

    public void setIpFilter(IPFilterData ipFilterData) {
        this.ipFilterData = ipFilterData;
    }
}
