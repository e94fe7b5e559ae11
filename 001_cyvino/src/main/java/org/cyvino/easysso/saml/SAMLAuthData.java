/*
 * Collects a user's identity details from SAML attribute statements into buckets keyed by the
 * attribute names a SAMLEntity configures, then exposes the first value of each bucket as the
 * user's ID, email and names. parse builds the buckets, fills them from every attribute whose name
 * matches, and casts them back to typed lists and a group set for the private constructor. The
 * getters read only index 0 and fall back to empty strings. Session data is not filled by parse
 * and is attached afterwards through its setter.
 */
package org.cyvino.easysso.saml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;

public class SAMLAuthData {

    private static final Logger log = Logger.getLogger(SAMLAuthData.class);

    /**
     * Each list keeps values in the order they appear across all statements, repeats included;
     * only the first is used by the getters.
     */
    private List<String> userIds;
    private List<String> emails;
    private List<String> fullNames;
    private List<String> firstNames;
    private List<String> lastNames;
    /**
     * A set, so a group sent more than once, even in different statements, is kept once.
     */
    private Set<String> groups;
    private SAMLUserSessionData samlUserSessionData;

    private SAMLAuthData(List<String> userIds, List<String> emails, List<String> fullNames, List<String> firstNames, List<String> lastNames, Set<String> groups) {
        this.userIds = userIds;
        this.emails = emails;
        this.fullNames = fullNames;
        this.firstNames = firstNames;
        this.lastNames = lastNames;
        this.groups = groups;
    }

    public static SAMLAuthData parse(SAMLEntity samlEntity, List<AttributeStatement> attributeStatements) throws SAMLProcessorException {
        // Every configured attribute name starts with an empty bucket: groups get a HashSet so
        // duplicates merge, the rest get ArrayLists that keep order. The casts further down depend
        // on this pairing of name and collection type.
        Map<String, Collection<String>> attributeMap = new HashMap<String, Collection<String>>() {{
            put(samlEntity.getSamlUIDAttribute(), new ArrayList<>());
            put(samlEntity.getSamlEmailAttribute(), new ArrayList<>());
            put(samlEntity.getSamlFullNameAttribute(), new ArrayList<>());
            put(samlEntity.getSamlFirstNameAttribute(), new ArrayList<>());
            put(samlEntity.getSamlLastNameAttribute(), new ArrayList<>());
            put(samlEntity.getSamlGroupsAttribute(), new HashSet<>());
        }};

        if (log.isDebugEnabled()) {
            log.debug("EasySSO Attribute map: " + attributeMap);
        }

        // A null statement list is only logged, so the result has all fields empty and hasUserId()
        // returns false.
        if (attributeStatements == null)
            log.warn("Could not retrieve attributes. AttributeStatements not found");
        else
            // For each AttributeStatement
            for (AttributeStatement attributeStatement : attributeStatements) {

                // Get attributes
                List<Attribute> attributes = attributeStatement.getAttributes();

                // If Attributes object is missing, skip
                if (attributes == null) {
                    log.warn("Could not retrieve attributes. Attributes not found");
                    continue;
                }

                // For each Attribute object
                for (Attribute attribute : attributes) {

                    // Parse attribute
                    String name = attribute.getName();

                    log.debug("Attribute Name: " + name);

                    // Try to find the attribute in the EasySSO attribute map
                    Collection<String> values = attributeMap.get(name);

                    // If found, add values to the list
                    if (values != null) {

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("IDP %s attribute matched with EasySSO attribute", name));
                        }

                        // For each attribute value
                        for (XMLObject attValueObject : attribute.getAttributeValues()) {

                            // Each value is read as the plain text content of its DOM element,
                            // whatever XML type it declares.
                            String value = attValueObject.getDOM().getTextContent();
                            if (log.isDebugEnabled()) {
                                log.debug("Attribute Value: " + value);
                            }
                            // Values for the same name from several statements all land in this
                            // one bucket.
                            values.add(value);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("IDP %s attribute not matched with any EasySSO attributes", name));
                        }
                    }
                }
            }

        List<String> userIds = (List<String>) attributeMap.get(samlEntity.getSamlUIDAttribute());
        List<String> emails = (List<String>) attributeMap.get(samlEntity.getSamlEmailAttribute());
        List<String> fullNames = (List<String>) attributeMap.get(samlEntity.getSamlFullNameAttribute());
        List<String> firstNames = (List<String>) attributeMap.get(samlEntity.getSamlFirstNameAttribute());
        List<String> lastNames = (List<String>) attributeMap.get(samlEntity.getSamlLastNameAttribute());
        Set<String> groups = (Set<String>) attributeMap.get(samlEntity.getSamlGroupsAttribute());

        // Extra values are only warned about. Nothing is rejected, and the first value collected
        // is the one the getters return.
        if (userIds.size() > 1)
            log.warn("SAML UID attribute contains multiple values: " + samlEntity.getSamlUIDAttribute());

        if (emails.size() > 1)
            log.warn("SAML Email attribute contains multiple values: " + samlEntity.getSamlEmailAttribute());

        if (fullNames.size() > 1)
            log.warn("SAML Full Name attribute contains multiple values: " + samlEntity.getSamlFullNameAttribute());

        if (firstNames.size() > 1)
            log.warn("SAML First Name attribute contains multiple values: " + samlEntity.getSamlFirstNameAttribute());

        if (lastNames.size() > 1)
            log.warn("SAML Last Name attribute contains multiple values: " + samlEntity.getSamlLastNameAttribute());

        return new SAMLAuthData(userIds, emails, fullNames, firstNames, lastNames, groups);
    }

    public List<String> getAllUserIds() {
        return userIds;
    }

    /**
     * Returns "" when no UID value was collected.
     */
    public String getUserId() {
        return !userIds.isEmpty() ? userIds.get(0) : "";
    }

    public String getEmail() {
        return !emails.isEmpty() ? emails.get(0) : "";
    }

    public String getFirstName() {
        return !firstNames.isEmpty() ? firstNames.get(0) : "";
    }

    public String getLastName() {
        return !lastNames.isEmpty() ? lastNames.get(0) : "";
    }

    public Set<String> getGroups() {
        return groups;
    }

    public boolean hasUserId() {
        return !userIds.isEmpty();
    }

    /**
     * Fallback chain: a non-blank full name wins. Otherwise first and last names are joined with a
     * space only when both are non-blank, otherwise the user ID is used. Example: first "Ann",
     * last "Lee" gives "Ann Lee"; only last "Lee" gives "Lee" with no leading space; neither gives
     * the user ID.
     */
    public String getFullName() {
        String fullName = !fullNames.isEmpty() ? fullNames.get(0) : "";

        if (fullName == null || fullName.trim().isEmpty()) {
            fullName = "";
            String firstName = getFirstName();
            String lastName = getLastName();

            if (firstName != null && !firstName.trim().isEmpty()) {
                fullName = firstName;
            }

            if (lastName != null && !lastName.trim().isEmpty()) {
                fullName += (firstName != null && !firstName.trim().isEmpty() ? " " : "") + lastName;
            }
        }

        // When nothing produced text, the user ID is used, and it may itself be "".
        fullName = fullName.isEmpty() ? getUserId() : fullName;

        return fullName;
    }

    /**
     * parse never sets this, so the getter returns null until a caller attaches session data.
     */
    public void setSamlUserSessionData(SAMLUserSessionData samlUserSessionData) {
        this.samlUserSessionData = samlUserSessionData;
    }

    public SAMLUserSessionData getSamlUserSessionData() {
        return samlUserSessionData;
    }

    @Override
    public String toString() {
        // The full name shown here is the result after the fallback chain, not the raw attribute.
        return "Email: " + getEmail() + " First Name: " + getFirstName() + " Last Name: " + getLastName() + " Full Name: " + getFullName();
    }
}
