// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.Supplier): only the members this plug-in calls.
package com.atlassian.cache;

/**
 * Computes the value of a {@link CachedReference} when it is not present.
 */
public interface Supplier<V> {

    V get();
}
