// Small working replacement of the JAASLounge SPNEGO decoding library (org.jaaslounge.decoding.spnego.SpnegoInitToken): only the members this plug-in calls.
package org.jaaslounge.decoding.spnego;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.jaaslounge.decoding.DecodingException;

/**
 * The initial SPNEGO token of a client: the mechanisms it offers, most preferred first, and the
 * optimistic token of the first one.
 */
public class SpnegoInitToken extends SpnegoToken {

    private final String[] mechanisms;

    private SpnegoInitToken(String[] mechanisms, byte[] mechanismToken) {
        super(mechanisms.length > 0 ? mechanisms[0] : null, mechanismToken);
        this.mechanisms = mechanisms;
    }

    /**
     * NegTokenInit ::= SEQUENCE { mechTypes [0] MechTypeList, reqFlags [1] ContextFlags OPTIONAL,
     * mechToken [2] OCTET STRING OPTIONAL, mechListMIC [3] OCTET STRING OPTIONAL }.
     */
    static SpnegoInitToken fromNegTokenInit(ASN1Sequence negTokenInit) throws DecodingException {
        String[] mechanisms = new String[0];
        byte[] mechanismToken = null;
        for (ASN1Encodable element : negTokenInit) {
            ASN1TaggedObject field = toTaggedObject(element);
            if (field.getTagClass() != BERTags.CONTEXT_SPECIFIC) {
                throw new DecodingException("Unexpected NegTokenInit field " + field);
            }
            switch (field.getTagNo()) {
                case 0:
                    ASN1Sequence mechTypes = asSequence(field.getExplicitBaseObject());
                    mechanisms = new String[mechTypes.size()];
                    for (int i = 0; i < mechanisms.length; i++) {
                        mechanisms[i] = ASN1ObjectIdentifier.getInstance(mechTypes.getObjectAt(i)).getId();
                    }
                    break;
                case 2:
                    mechanismToken = octets(field);
                    break;
                default:
                    // reqFlags and mechListMIC are not used
                    break;
            }
        }
        return new SpnegoInitToken(mechanisms, mechanismToken);
    }

    /** The OIDs of the offered mechanisms, most preferred first. */
    public String[] getMechanisms() {
        return mechanisms.clone();
    }
}
