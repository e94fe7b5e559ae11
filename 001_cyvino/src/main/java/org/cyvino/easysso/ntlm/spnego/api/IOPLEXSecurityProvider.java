/*
 * Contract for a provider that supplies named properties, looks up records for a host within a
 * domain, and reports whether Kerberos was used.
 */
package org.cyvino.easysso.ntlm.spnego.api;

public interface IOPLEXSecurityProvider
{

    Object getProviderProperty( String key ) throws IOPLEXException;

    String[] getRecordsByName( String hostname, String domain )
        throws IOPLEXException;

    String getFirstRecordByName( String hostname, String domain )
        throws IOPLEXException;

    boolean didUseKerberos();
}
