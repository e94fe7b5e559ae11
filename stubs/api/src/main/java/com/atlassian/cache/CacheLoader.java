// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.CacheLoader): only the members this plug-in calls.
package com.atlassian.cache;

/**
 * Computes the value of a {@link Cache} entry that is not present.
 */
public interface CacheLoader<K, V> {

    V load(K key);
}
