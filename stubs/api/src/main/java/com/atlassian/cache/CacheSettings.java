// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.CacheSettings): only the members this plug-in calls.
package com.atlassian.cache;

/**
 * Immutable settings of a cache, made by {@link CacheSettingsBuilder}: the ones the host's cache
 * acts on. A getter returns null when the builder left that setting unset.
 */
public final class CacheSettings {

    private final Long expireAfterAccess;
    private final Long expireAfterWrite;
    private final Integer maxEntries;

    CacheSettings(Long expireAfterAccess, Long expireAfterWrite, Integer maxEntries) {
        this.expireAfterAccess = expireAfterAccess;
        this.expireAfterWrite = expireAfterWrite;
        this.maxEntries = maxEntries;
    }

    /** Milliseconds an entry lives after its last access. */
    public Long getExpireAfterAccess() {
        return expireAfterAccess;
    }

    /** Milliseconds an entry lives after it was written. */
    public Long getExpireAfterWrite() {
        return expireAfterWrite;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }
}
