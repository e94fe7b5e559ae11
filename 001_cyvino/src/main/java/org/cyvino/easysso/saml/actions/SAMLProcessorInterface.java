/*
 * Lets callers of SAMLManager.getProcessor run any inbound message through process without knowing
 * its class. The three flags identify the message kind; SAMLProcessor uses them to choose the
 * query parameter and SAMLType for signature checks.
 */
package org.cyvino.easysso.saml.actions;

import org.cyvino.easysso.saml.SAMLProcessorException;

public interface SAMLProcessorInterface {

    /**
     * Process a SAML message
     *
     * @throws SAMLProcessorException
     */
    public void process() throws SAMLProcessorException;

    /**
     * Determine if response is a login response
     *
     * @return True when this is a login response
     */
    public boolean isLoginResponse();

    /**
     * Determine if response is logout response
     *
     * @return True when this is a logout response
     */
    public boolean isLogoutResponse();

    /**
     * Determine if response is a logout request
     *
     * @return True when this is a logout request
     */
    public boolean isLogoutRequest();
}
