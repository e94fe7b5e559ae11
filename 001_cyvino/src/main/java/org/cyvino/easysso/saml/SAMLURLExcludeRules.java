/*
 * Declares four constants, DEFAULT and three IGNORE_LOGIN variants, with no fields or methods.
 */
package org.cyvino.easysso.saml;

public enum SAMLURLExcludeRules {
    DEFAULT,
    IGNORE_LOGIN_ALL,
    IGNORE_LOGIN_NO_JSD,
    IGNORE_LOGIN_ONLY
}
