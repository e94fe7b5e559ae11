/*
 * Declares the consumer-path, XML-signing and credential operations shared by SAML actions,
 * implemented by SAMLCommon.
 */
package org.cyvino.easysso.saml.actions;

import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.cyvino.easysso.saml.SAMLProcessorException;

/**
 * Common operations for the SAML Action
 */
public interface SAMLCommonInterface {

    String getConsumerPath();

    void signXMLObject(SignableXMLObject signableXMLObject) throws SAMLProcessorException;

    BasicX509Credential getCredential() throws SAMLProcessorException;
}
