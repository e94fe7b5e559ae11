// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.CacheSettingsBuilder): only the members this plug-in calls.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * Collects cache settings and builds an immutable {@link CacheSettings}. Where a cache lives (local
 * or cluster-wide) and how a cluster-wide one replicates are accepted and not kept: the host is a
 * single node, so they change nothing.
 */
public class CacheSettingsBuilder {

    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccess = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterWrite = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder local() {
        return this;
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess, expireAfterWrite, maxEntries);
    }
}
