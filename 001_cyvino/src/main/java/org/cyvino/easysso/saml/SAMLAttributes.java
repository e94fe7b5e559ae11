/*
 * Lists the two preset SAML attributes, each pairing a short name with a URN identifier; the
 * constructor takes the name first.
 */
package org.cyvino.easysso.saml;

/***
 * Supported and preconfigured SAML Attribute Names
 */
public enum SAMLAttributes
{
    UID("uid", "urn:oid:0.9.2342.19200300.100.1.1"),
    EMAIL("email", "urn:oid:0.9.2342.19200300.100.1.3");


    private final String number;
    private final String name;

    private SAMLAttributes(String name, String number)
    {
        this.name = name;
        this.number = number;
    }
}
