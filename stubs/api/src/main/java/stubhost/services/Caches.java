// Part of the wiki-server stand-in: stands in for the host's atlassian-cache service
// (com.atlassian.cache.CacheManager): named in-memory caches and cached references.
package stubhost.services;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cache (or cached reference) per name. An entry expires after its settings' expireAfterWrite
 * since it was stored or expireAfterAccess since it was last read; a cache holds at most maxEntries
 * entries, dropping the least recently used.
 */
final class Caches implements CacheManager {

    private final Map<String, Object> byName = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) byName.computeIfAbsent(name, n -> new MemoryCache<>(loader, settings));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings) {
        return (CachedReference<V>) byName.computeIfAbsent(name, n -> new CachedReference<V>() {
            // the reference's value is the single entry of a cache under the reference's name
            private final MemoryCache<String, V> cache = new MemoryCache<>(key -> supplier.get(), settings);

            @Override
            public V get() {
                return cache.get(n);
            }

            @Override
            public void reset() {
                cache.remove(n);
            }
        });
    }

    /** A value and when it was stored and last read. */
    private static final class Entry<V> {
        final V value;
        final long written;
        long accessed;

        Entry(V value, long now) {
            this.value = value;
            this.written = now;
            this.accessed = now;
        }
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final CacheLoader<K, V> loader;
        private final CacheSettings settings;
        private final LinkedHashMap<K, Entry<V>> entries;

        MemoryCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            this.settings = settings;
            this.entries = new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                    return settings.getMaxEntries() != null && size() > settings.getMaxEntries();
                }
            };
        }

        @Override
        public synchronized V get(K key) {
            long now = System.currentTimeMillis();
            Entry<V> entry = present(key, now);
            if (entry == null) {
                V value = loader.load(key);
                if (value == null) {
                    return null;
                }
                entry = new Entry<>(value, now);
                entries.put(key, entry);
            }
            entry.accessed = now;
            return entry.value;
        }

        @Override
        public synchronized boolean containsKey(K key) {
            return present(key, System.currentTimeMillis()) != null;
        }

        @Override
        public synchronized void put(K key, V value) {
            entries.put(key, new Entry<>(value, System.currentTimeMillis()));
        }

        @Override
        public synchronized void remove(K key) {
            entries.remove(key);
        }

        /** The key's entry, or null when there is none or it has expired (then it is dropped). */
        private Entry<V> present(K key, long now) {
            Entry<V> entry = entries.get(key);
            if (entry != null && (expired(entry.written, settings.getExpireAfterWrite(), now)
                    || expired(entry.accessed, settings.getExpireAfterAccess(), now))) {
                entries.remove(key);
                return null;
            }
            return entry;
        }

        private static boolean expired(long since, Long after, long now) {
            return after != null && now - since >= after;
        }
    }
}
