// Stand-in for the wiki server's atlassian-cache API (com.atlassian.cache.CacheSettings): only the members this plug-in calls.
package com.atlassian.cache;

/**
 * Immutable settings of a cache, made by {@link CacheSettingsBuilder}. A getter returns null
 * when the builder left that setting unset.
 */
public final class CacheSettings {

    private final Long expireAfterAccess;
    private final Long expireAfterWrite;
    private final Integer maxEntries;
    private final Boolean local;
    private final Boolean replicateViaCopy;

    CacheSettings(Long expireAfterAccess, Long expireAfterWrite, Integer maxEntries, Boolean local,
                  Boolean replicateViaCopy) {
        this.expireAfterAccess = expireAfterAccess;
        this.expireAfterWrite = expireAfterWrite;
        this.maxEntries = maxEntries;
        this.local = local;
        this.replicateViaCopy = replicateViaCopy;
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

    /** True for a cache local to the node, false for a cluster-wide one. */
    public Boolean getLocal() {
        return local;
    }

    /** True when a cluster-wide cache copies values to the other nodes, false when it invalidates them. */
    public Boolean getReplicateViaCopy() {
        return replicateViaCopy;
    }

    @Override
    public String toString() {
        return "CacheSettings[expireAfterAccess=" + expireAfterAccess + ", expireAfterWrite=" + expireAfterWrite
                + ", maxEntries=" + maxEntries + ", local=" + local + ", replicateViaCopy=" + replicateViaCopy + "]";
    }
}
