// Small working replacement of the JAASLounge SPNEGO decoding library (org.jaaslounge.decoding.spnego.SpnegoToken): only the members this plug-in calls.
package org.jaaslounge.decoding.spnego;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.jaaslounge.decoding.DecodingException;

/**
 * A SPNEGO token (RFC 4178): the mechanism it names and the mechanism token it carries. parse
 * tells the two kinds apart: the initial token, [APPLICATION 0] with the SPNEGO OID 1.3.6.1.5.5.2
 * and a NegTokenInit [0], and the response token, a bare NegTokenResp [1].
 */
public abstract class SpnegoToken {

    /** The object identifier of SPNEGO. */
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private final String mechanism;
    private final byte[] mechanismToken;

    SpnegoToken(String mechanism, byte[] mechanismToken) {
        this.mechanism = mechanism;
        this.mechanismToken = mechanismToken;
    }

    /**
     * Decodes a SPNEGO initial or response token. Anything else, a raw Kerberos or NTLM token
     * included, fails with DecodingException.
     */
    public static SpnegoToken parse(byte[] token) throws DecodingException {
        if (token == null || token.length == 0) {
            throw new DecodingException("Empty token");
        }
        try {
            ASN1TaggedObject outer = toTaggedObject(ASN1Primitive.fromByteArray(token));
            if (outer.getTagClass() == BERTags.APPLICATION && outer.getTagNo() == 0) {
                return parseInitialContextToken(outer);
            }
            if (outer.getTagClass() == BERTags.CONTEXT_SPECIFIC && outer.getTagNo() == 1) {
                return SpnegoTargToken.fromNegTokenResp(asSequence(outer.getExplicitBaseObject()));
            }
            throw new DecodingException("Not a SPNEGO token: unexpected tag " + outer);
        } catch (IOException | RuntimeException e) {
            throw new DecodingException("Malformed SPNEGO token", e);
        }
    }

    /**
     * InitialContextToken ::= [APPLICATION 0] IMPLICIT SEQUENCE { thisMech MechType,
     * innerContextToken NegotiationToken }, where thisMech must be the SPNEGO OID.
     */
    private static SpnegoToken parseInitialContextToken(ASN1TaggedObject application) throws DecodingException {
        ASN1Sequence content = asSequence(application.getBaseUniversal(false, BERTags.SEQUENCE));
        if (content.size() < 2) {
            throw new DecodingException("Initial context token without inner token");
        }
        String thisMech = ASN1ObjectIdentifier.getInstance(content.getObjectAt(0)).getId();
        if (!SPNEGO_OID.equals(thisMech)) {
            throw new DecodingException("Not a SPNEGO token: mechanism " + thisMech);
        }
        ASN1TaggedObject negotiationToken = toTaggedObject(content.getObjectAt(1));
        if (negotiationToken.getTagClass() != BERTags.CONTEXT_SPECIFIC) {
            throw new DecodingException("Unexpected negotiation token " + negotiationToken);
        }
        switch (negotiationToken.getTagNo()) {
            case 0:
                return SpnegoInitToken.fromNegTokenInit(asSequence(negotiationToken.getExplicitBaseObject()));
            case 1:
                return SpnegoTargToken.fromNegTokenResp(asSequence(negotiationToken.getExplicitBaseObject()));
            default:
                throw new DecodingException("Unexpected negotiation token [" + negotiationToken.getTagNo() + "]");
        }
    }

    /** Reads the application-tagged wrapper as BC returns it, or a context-tagged object. */
    static ASN1TaggedObject toTaggedObject(ASN1Encodable encodable) throws DecodingException {
        if (encodable instanceof ASN1ApplicationSpecific) {
            return ((ASN1ApplicationSpecific) encodable).getTaggedObject();
        }
        if (encodable instanceof ASN1TaggedObject) {
            return (ASN1TaggedObject) encodable;
        }
        throw new DecodingException("Tagged object expected, found " + encodable);
    }

    static ASN1Sequence asSequence(ASN1Encodable encodable) throws DecodingException {
        if (encodable instanceof ASN1Sequence) {
            return (ASN1Sequence) encodable;
        }
        throw new DecodingException("SEQUENCE expected, found " + encodable);
    }

    /** The contents of an explicitly tagged OCTET STRING field. */
    static byte[] octets(ASN1TaggedObject field) {
        return ASN1OctetString.getInstance(field, true).getOctets();
    }

    /** The mechanism OID string: the first one offered, or the one chosen; null when absent. */
    public String getMechanism() {
        return mechanism;
    }

    /** The token of that mechanism; null when absent. */
    public byte[] getMechanismToken() {
        return mechanismToken == null ? null : mechanismToken.clone();
    }
}
