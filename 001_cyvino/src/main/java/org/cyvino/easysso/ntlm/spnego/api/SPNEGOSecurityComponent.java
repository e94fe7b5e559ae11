/*
 * Contract for a SPNEGO component that pre-authenticates through an IOPLEXSecurityProvider,
 * exposes its GSS manager, parses incoming tokens and can be reset.
 */
package org.cyvino.easysso.ntlm.spnego.api;

public interface SPNEGOSecurityComponent
{
    //for quick instance fetch
    public static ThreadLocal<SPNEGOSecurityComponent> spnegoSecurityComponent = new ThreadLocal<>();


    //logs in using the given provider
    public Object preauth( IOPLEXSecurityProvider provider )
        throws SPNEGOSecurityComponentException;

    //get gss manager
    public Object getManager();

    //parse token to see what the token has
    public SPNEGOSecurityComponentToken parseToken( byte[] token )
        throws SPNEGOSecurityComponentException;

    //used to reset the component
    public void reset();

}
