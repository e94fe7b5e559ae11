package org.cyvino.easysso.saml.actions;

import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLType;

public interface SAMLActionInterface {
    /**
     * Returns the SAML action content
     *
     * @return the SAML action content to be executed
     */
    String getActionContent() throws SAMLProcessorException;

    SAMLType getSAMLType();

    String getLocalizedRedirectText();
}
