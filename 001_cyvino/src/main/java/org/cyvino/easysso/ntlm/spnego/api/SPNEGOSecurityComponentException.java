/*
 * Checked exception declared by SPNEGOSecurityComponent.preauth and parseToken; its constructors
 * forward to Exception.
 */
package org.cyvino.easysso.ntlm.spnego.api;

public class SPNEGOSecurityComponentException
    extends Exception
{

    public SPNEGOSecurityComponentException()
    {
        super();
    }

    public SPNEGOSecurityComponentException( String message )
    {
        super( message );
    }

    public SPNEGOSecurityComponentException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public SPNEGOSecurityComponentException( Throwable cause )
    {
        super( cause );
    }

    /**
     * Exposes Throwable's option to turn off suppression and stack-trace capture; being protected,
     * only subclasses can use it.
     */
    protected SPNEGOSecurityComponentException( String message, Throwable cause, boolean enableSuppression,
                                                boolean writableStackTrace )
    {
        super( message, cause, enableSuppression, writableStackTrace );
    }

}
