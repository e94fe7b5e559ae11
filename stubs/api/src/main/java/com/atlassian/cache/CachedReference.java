// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.CachedReference): only the members this plug-in calls.
package com.atlassian.cache;

/**
 * A single cached value. get returns the held value, computing it through the reference's
 * {@link Supplier} when there is none; reset drops the held value.
 */
public interface CachedReference<V> {

    V get();

    void reset();
}
