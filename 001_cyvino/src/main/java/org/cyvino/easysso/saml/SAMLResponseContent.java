/*
 * Holds the outcome of handling a SAML response: whether it succeeded, the user id or failure
 * reason, user details and group lists, all attributes, and the provisioning flags that tell the
 * caller whether to update users, remove them from groups, update existing accounts, and which
 * directory receives new users. The full constructor takes name, email and both group lists, while
 * the short one leaves name and email null and both group lists empty. Every field except reason
 * is final, though no setter for reason is present.
 */
package org.cyvino.easysso.saml;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SAMLResponseContent {
    private final boolean success;
    private final String userid;
    private final String fullName;
    private final String emailAddress;
    private final List<String> groups;
    private final List<String> sdCustomerGroups;
    private final boolean updateUser;
    private final boolean removeFromGroups;
    private final boolean updateExisting;
    /**
     * A boxed Long, so it may be null; callers must check it before unboxing.
     */
    private final Long directoryIdForNewUsers;
    private String reason;
    private final Map<String, List<String>> attributes;

    public SAMLResponseContent(boolean success,
                               String userid,
                               String reason,
                               String fullName,
                               String emailAddress,
                               List<String> groups,
                               List<String> sdCustomerGroups,
                               Map<String, List<String>> attributes,
                               boolean updateUser,
                               boolean removeFromGroups,
                               boolean updateExisting,
                               Long directoryIdForNewUsers)
    {
        // The lists and map are stored as passed, not copied, so later changes by the caller show
        // through the getters.
        this.success = success;
        this.userid  = userid;
        this.reason  = reason;
        this.attributes  = attributes;
        this.fullName = fullName;
        this.emailAddress = emailAddress;
        this.groups = groups;
        this.sdCustomerGroups = sdCustomerGroups;
        this.updateUser = updateUser;
        this.removeFromGroups = removeFromGroups;
        this.updateExisting = updateExisting;
        this.directoryIdForNewUsers = directoryIdForNewUsers;
    }

    /**
     * Shorter form for results without user details. fullName and emailAddress are null, and both
     * group lists are empty immutable lists, so callers can iterate the groups without null checks
     * but cannot add to them.
     */
    public SAMLResponseContent(boolean success,
                               String userid,
                               String reason,
                               Map<String, List<String>> attributes,
                               boolean updateUser,
                               boolean removeFromGroups,
                               boolean updateExisting,
                               Long directoryIdForNewUsers)
    {
        this.success = success;
        this.userid  = userid;
        this.reason  = reason;
        this.attributes  = attributes;
        this.fullName = null;
        this.emailAddress = null;
        this.groups = Collections.emptyList();
        this.sdCustomerGroups = Collections.emptyList();
        this.updateUser = updateUser;
        this.removeFromGroups = removeFromGroups;
        this.updateExisting = updateExisting;
        this.directoryIdForNewUsers = directoryIdForNewUsers;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUserid() {
        return userid;
    }

    public String getReason() {
        return reason;
    }

    public Map<String, List<String>> getAttributes() {return attributes;}

    public String getFullName() {return fullName;}

    public String getEmailAddress() {return emailAddress;}

    public List<String> getGroups() {return groups;}

    /**
     * Kept separate from getGroups; it is empty whenever the short constructor was used.
     */
    public List<String> getSdCustomerGroups() {return sdCustomerGroups;}

    public boolean isUpdateUser() {
        return updateUser;
    }

    public boolean isRemoveFromGroups() {
        return removeFromGroups;
    }

    public boolean isUpdateExisting() {return updateExisting;}

    public Long getDirectoryIdForNewUsers() {
        return directoryIdForNewUsers;
    }
}
