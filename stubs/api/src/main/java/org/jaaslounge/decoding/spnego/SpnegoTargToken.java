// Small working replacement of the JAASLounge SPNEGO decoding library (org.jaaslounge.decoding.spnego.SpnegoTargToken): only the members this plug-in calls.
package org.jaaslounge.decoding.spnego;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.jaaslounge.decoding.DecodingException;

/**
 * A SPNEGO response token: the chosen mechanism (when the token names it) and the response token
 * of that mechanism.
 */
public class SpnegoTargToken extends SpnegoToken {

    private SpnegoTargToken(String mechanism, byte[] mechanismToken) {
        super(mechanism, mechanismToken);
    }

    /**
     * NegTokenResp ::= SEQUENCE { negState [0] ENUMERATED OPTIONAL, supportedMech [1] MechType
     * OPTIONAL, responseToken [2] OCTET STRING OPTIONAL, mechListMIC [3] OCTET STRING OPTIONAL }.
     */
    static SpnegoTargToken fromNegTokenResp(ASN1Sequence negTokenResp) throws DecodingException {
        String mechanism = null;
        byte[] mechanismToken = null;
        for (ASN1Encodable element : negTokenResp) {
            ASN1TaggedObject field = toTaggedObject(element);
            if (field.getTagClass() != BERTags.CONTEXT_SPECIFIC) {
                throw new DecodingException("Unexpected NegTokenResp field " + field);
            }
            switch (field.getTagNo()) {
                case 1:
                    mechanism = ASN1ObjectIdentifier.getInstance(field, true).getId();
                    break;
                case 2:
                    mechanismToken = octets(field);
                    break;
                default:
                    // negState and mechListMIC are not used
                    break;
            }
        }
        return new SpnegoTargToken(mechanism, mechanismToken);
    }
}
