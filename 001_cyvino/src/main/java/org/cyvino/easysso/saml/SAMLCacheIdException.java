/*
 * Checked exception signalling that a SAML ID could not be stored in the ID cache.
 */
package org.cyvino.easysso.saml;

public class SAMLCacheIdException extends Exception {

    public SAMLCacheIdException(String message) {
        super(message);
    }
}
