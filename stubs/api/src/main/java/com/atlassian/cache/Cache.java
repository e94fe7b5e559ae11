// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.Cache): only the members this plug-in calls.
package com.atlassian.cache;

/**
 * A named cache of values by key. A get on a missing key loads the value through the cache's
 * {@link CacheLoader}.
 */
public interface Cache<K, V> {

    V get(K key);

    /** Whether an entry for the key is present; does not load one. */
    boolean containsKey(K key);

    void put(K key, V value);

    void remove(K key);
}
