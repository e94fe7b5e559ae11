// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.CacheManager): only the members this plug-in calls.
package com.atlassian.cache;

/**
 * The host's cache service: hands out named caches and cached references.
 */
public interface CacheManager {

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);

    <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings);
}
