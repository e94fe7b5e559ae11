/*
 * Holds the mechanism and name-type OIDs used in SPNEGO negotiation and maps each one to a short
 * readable name. getOid builds the constants during class initialisation, before the static block
 * fills the lookup map.
 */
package org.cyvino.easysso.ntlm.spnego.api;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class OidFactory
{

    public static final Logger log = Logger.getLogger( OidFactory.class );

    public static final Oid SPNEGO_OID = getOid( "1.3.6.1.5.5.2" );
    public static final Oid KERBEROS_V5_OID = getOid( "1.2.840.113554.1.2.2" );
    public static final Oid KERBEROS_LEGACY_OID =
        getOid( "1.2.840.48018.1.2.2" );
    public static final Oid NTLM_OID = getOid( "1.3.6.1.4.1.311.2.2.10" );
    public static final Oid NegoEx_OID = getOid( "1.3.6.1.4.1.311.2.2.30" );
    public static final Oid KRB5_PRINCIPAL_NAME_OID =
        getOid( "1.2.840.113554.1.2.2.1" );

    private static final Map<Oid, String> mapping = new HashMap<Oid, String>();

    static
    {
        mapping.put( SPNEGO_OID, "SPNEGO" );
        mapping.put( KERBEROS_V5_OID, "KERBEROS_V5" );
        mapping.put( KERBEROS_LEGACY_OID, "KERBEROS_LEGACY" );
        mapping.put( NTLM_OID, "NTLM" );
        mapping.put( NegoEx_OID, "NegoEx" );
        mapping.put( KRB5_PRINCIPAL_NAME_OID, "KRB5_PRINCIPAL_NAME" );
    }

    /**
     * Returns null for an OID that is not in the map, and also for a string that cannot be parsed,
     * because getOid then yields null.
     */
    public static String getName( String oidString )
    {
        Oid oid = getOid( oidString );
        return mapping.get( oid );
    }

    static Oid getOid( String oidString )
    {
        // Parse failures are logged at fatal level and turned into null instead of being thrown,
        // so a constant built from a bad string would be null.
        Oid oid = null;
        try
        {
            oid = new Oid( oidString );
        }
        catch ( GSSException e )
        {
            log.fatal( "Unable to create OID " + oidString + " !", e );
        }
        return oid;
    }
}
