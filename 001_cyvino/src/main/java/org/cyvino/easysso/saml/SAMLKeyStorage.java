package org.cyvino.easysso.saml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-time key storage: a recorded key passes compare once; a repeated or unknown key fails.
 */
public class SAMLKeyStorage {

    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    public void add(String key) {
        keys.add(key);
    }

    /**
     * Returns true only for a key that was added and not compared since; the key is used up.
     */
    public boolean compare(String key) {
        return key != null && keys.remove(key);
    }

    public void clean() {
        keys.clear();
    }
}
