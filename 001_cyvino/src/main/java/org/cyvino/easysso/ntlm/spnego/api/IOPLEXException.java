/*
 * Checked exception for the IOPLEXSecurityProvider methods; its four constructors pass the message
 * and cause straight to Exception.
 */
package org.cyvino.easysso.ntlm.spnego.api;

public class IOPLEXException
    extends Exception
{

    public IOPLEXException()
    {
        super();
    }

    public IOPLEXException( String message )
    {
        super( message );
    }

    public IOPLEXException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public IOPLEXException( Throwable cause )
    {
        super( cause );
    }

}
