package org.cyvino.easysso.saml;

/**
 * No-op key storage: nothing is stored and every key is accepted.
 */
public class SAMLKeyStorage {

    public void add(String key) {
    }

    /**
     * Returns true for any input, including null, since nothing is ever recorded.
     */
    public boolean compare(String key) {
        return true;
    }

    public void clean() {
    }
}
