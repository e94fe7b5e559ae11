/*
 * Classifies a SAML protocol DOM element by namespace and local name, and maps each kind to the
 * parameter name under which SAML messages travel.
 */
package org.cyvino.easysso.saml;

import org.w3c.dom.Element;

public enum SAMLType {
    LOGOUT_RESPONSE,
    LOGIN_RESPONSE,
    LOGOUT_REQUEST,
    LOGIN_REQUEST,
    UNKNOWN;

    /**
     * The namespace is looked up through the element's own prefix. LOGIN_REQUEST is never
     * returned, so an AuthnRequest, or any element in another namespace, yields UNKNOWN.
     */
    public static SAMLType defineType(Element element) {
        String nameSpaceURI = element.lookupNamespaceURI(element.getPrefix());
        if (nameSpaceURI != null && nameSpaceURI.equals("urn:oasis:names:tc:SAML:2.0:protocol")) {
            String localName = element.getLocalName();
            if ("LogoutResponse".equals(localName)) {
                return LOGOUT_RESPONSE;
            }
            if ("LogoutRequest".equals(localName)) {
                return LOGOUT_REQUEST;
            }
            if ("Response".equals(localName)) {
                return LOGIN_RESPONSE;
            }
            return UNKNOWN;
        }
        return UNKNOWN;
    }

    /**
     * Both request kinds print as "SAMLRequest" and both response kinds as "SAMLResponse".
     */
    @Override
    public String toString() {
        if (this == LOGOUT_REQUEST || this == LOGIN_REQUEST) {
            return "SAMLRequest";
        } else if (this == LOGOUT_RESPONSE || this == LOGIN_RESPONSE) {
            return "SAMLResponse";
        }
        return "UNKNOWN";
    }
}
