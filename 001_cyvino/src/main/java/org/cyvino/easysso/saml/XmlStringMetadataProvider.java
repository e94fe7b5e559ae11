/*
 * Reads SAML metadata given as an XML string into OpenSAML objects. Parsing uses the parser pool
 * that OpenSAML's initialisation sets up (DOCTYPE refused), and the root element is unmarshalled
 * into its OpenSAML type, e.g. an EntityDescriptor or an EntitiesDescriptor.
 */
package org.cyvino.easysso.saml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLException;

public class XmlStringMetadataProvider {

    private final String metadataXML;

    public XmlStringMetadataProvider(String metadataXML) {
        this.metadataXML = metadataXML;
    }

    /**
     * Text that is not well-formed XML throws SAMLException; an element OpenSAML has no type for
     * throws UnmarshallingException.
     */
    public XMLObject getMetadata() throws SAMLException, UnmarshallingException {
        try {
            return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                    new ByteArrayInputStream(metadataXML.getBytes(StandardCharsets.UTF_8)));
        } catch (XMLParserException e) {
            throw new SAMLException("Could not parse metadata XML", e);
        }
    }
}
