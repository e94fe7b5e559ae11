/*
 * Outcomes a SAML filter step reports: redirect, success or ignore.
 */
package org.cyvino.easysso.saml;

public enum SAMLFilterResult {
    REDIRECT,

    SUCCESS,

    IGNORE
}
