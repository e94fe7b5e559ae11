/*
 * Pairs the bytes chosen by parseToken with their type, whose two flags tell callers whether the
 * bytes are NTLM and whether they were unwrapped from SPNEGO.
 */
package org.cyvino.easysso.ntlm.spnego.api;

public class SPNEGOSecurityComponentToken {

    private byte[] token;
    private final TokenType tokenType;

    /**
     * Each constant fixes both flags; UNKNOWN is never produced by parseToken.
     */
    public enum TokenType {
        DIRECT_NTLM(true, false),
        WRAPPED_NTLM(true, true),
        WRAPPED_KRB5(false, true),
        WRAPPED_LEGACY_KRB(false, true),
        DIRECT_KRB(false, false),
        UNKNOWN(false, false);

        final boolean isNtlm;
        final boolean parsedSPNEGO;

        TokenType(boolean isNtlm, boolean parsedSPNEGO) {
            this.isNtlm = isNtlm;
            this.parsedSPNEGO = parsedSPNEGO;
        }
    }

    public SPNEGOSecurityComponentToken(byte[] token, TokenType tokenType) {
        this.token = token;
        this.tokenType = tokenType;
    }

    public boolean isNTLM() {
        return tokenType.isNtlm;
    }

    /**
     * Returns the stored array itself, which for wrapped types is the inner mechanism token.
     */
    public byte[] getToken() {
        return token;
    }

    public boolean isParsedSPNEGO() {
        return tokenType.parsedSPNEGO;
    }

    public TokenType getTokenType() {
        return tokenType;
    }

}
