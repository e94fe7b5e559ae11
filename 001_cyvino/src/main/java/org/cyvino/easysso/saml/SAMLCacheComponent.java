/*
 * Implements SAMLCache with an Active Objects table as the lasting record and a cluster-replicated
 * Atlassian cache of booleans in front of it. Each ID is stored under a "TYPE:id" key together
 * with an absolute expiry timestamp. Writes insert the row first and then mark the key true in the
 * cache. Reads go through the cache, whose loader checks the table on a miss. Removal and cleanup
 * delete rows and evict their keys so later lookups reload from the table.
 */
package org.cyvino.easysso.saml;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import jakarta.annotation.Nonnull;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.concurrent.TimeUnit;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.saml.entities.SAMLIDCache;

@Component
@ExportAsService({SAMLCache.class})
public class SAMLCacheComponent implements SAMLCache {

    private static final Logger log = Logger.getLogger(SAMLCacheComponent.class);
    private static final String SAML_REQUEST_CACHE_KEY = "org.cyvino.easysso.saml.request.cache";

    private final ActiveObjects activeObjects;
    // Maps a typed ID to whether a table row exists. Entries expire after one day without access,
    // whatever the row's own expiry, and other nodes are told to invalidate their copy when an
    // entry changes.
    private final Cache<String, Boolean> samlRequestCache;

    @Autowired
    public SAMLCacheComponent(ActiveObjects activeObjects, CacheManager cacheManager) {
        this.activeObjects = activeObjects;
        samlRequestCache = cacheManager.getCache(SAML_REQUEST_CACHE_KEY, new SAMLRequestCacheLoader(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(1, TimeUnit.DAYS)
                        .remote()
                        .replicateViaInvalidation()
                        .build());
    }

    // On a miss the answer is computed from the table, so a key found nowhere is cached as false
    // until it is evicted or overwritten.
    private class SAMLRequestCacheLoader implements CacheLoader<String, Boolean> {
        @Nonnull
        @Override
        public Boolean load(@Nonnull String id) {
            return activeObjects.get(SAMLIDCache.class, id) != null;
        }
    }

    // Expiry is stored as an absolute time. Example: a TTL of 60000 inserted at time 1000 gives
    // TIME_TO_KILL 61000, and cleanCache removes the row once the clock passes 61000.
    private void storeId(String idWithType, long timeToLive) throws SAMLCacheIdException {
        try {
            activeObjects.create(
                    SAMLIDCache.class,
                    new DBParam("ID", idWithType),
                    new DBParam("TIME_TO_KILL", System.currentTimeMillis() + timeToLive)
            );

            activeObjects.find(SAMLIDCache.class);
            // The cache is set to true only after the insert has succeeded, so a rejected insert
            // never leaves a true entry behind.
            samlRequestCache.put(idWithType, true);
        } catch (ActiveObjectsException e) {
            if (log.isInfoEnabled()) {
                log.info("Failed to insert SAMLID \"" + idWithType + "\" into active objects cache.", e);
            }
            // Any ActiveObjectsException from the insert is turned into this checked exception for
            // the callers.
            throw new SAMLCacheIdException("SQLException: could not insert request with ID \"" + idWithType + "\" into SAMLIDCache");
        }

        if (log.isDebugEnabled()) {
            log.debug("Inserted new SAMLID into active objects cache, ID: " + idWithType);
        }
    }

    // This public variant catches the failure, logs it and returns false, so callers have to check
    // the boolean.
    @Override
    public boolean storeId(String id, CacheType type, long timeToLive) {
        try {
            storeId(getIdWithTypePrefix(id, type), timeToLive);
            return true;
        } catch (SAMLCacheIdException e) {
            log.error("Failed to store SAML request ID ", e);
            return false;
        }
    }

    @Override
    public String generateIdAndStore(CacheType type, long timeToLive) throws SAMLCacheIdException {
        int attempts = 0;

        // Runs at most ten times, each with a fresh ID, so a rejected insert just leads to another
        // try. The returned ID has no type prefix; callers pass it back with the same type.
        while (attempts++ < 10) {
            try {
                String id = SAMLUtilities.createID();
                storeId(getIdWithTypePrefix(id, type), timeToLive);
                return id;
            } catch (SAMLCacheIdException e) {
                // No big deal, just try again
                log.info("Could not insert SAML ID", e);
            }
        }

        throw new SAMLCacheIdException("Failed to generate ID and store SAML request status");
    }

    @Override
    public void remove(String id, CacheType type) {
        // Get the stored entry for the typed ID
        String idWithType = getIdWithTypePrefix(id, type);
        // The row for the typed key is deleted and then its ID is evicted from the cache, so the
        // next lookup reloads from the table.
        SAMLIDCache samlIdCache = activeObjects.get(SAMLIDCache.class, idWithType);

        // Remove the ID from the DB
        activeObjects.delete(samlIdCache);
        samlRequestCache.remove(samlIdCache.getId());
    }

    @Override
    public boolean contains(String id, CacheType cacheType) {
        return contains(getIdWithTypePrefix(id, cacheType));
    }

    private boolean contains(String idWithType) {
        // The get goes through the loader, so a key that was never stored comes back as false from
        // the table check.
        return samlRequestCache.get(idWithType);
    }

    @Override
    public void cleanCache(){
        // The comparison is strict, so a row expiring exactly at the current millisecond is kept
        // until a later run.
        SAMLIDCache[] expiredRequests = activeObjects.find(SAMLIDCache.class,
                Query.select().where("TIME_TO_KILL < " + System.currentTimeMillis())
        );

        for (SAMLIDCache samlIdCache : expiredRequests) {
            if (log.isDebugEnabled()) {
                log.debug("Removing expired SAML ID from cache: " + samlIdCache.getId());
            }

            activeObjects.delete(samlIdCache);
            // Eviction after the delete stops the cache from still answering true for a removed
            // row.
            samlRequestCache.remove(samlIdCache.getId());
        }
    }

    @Override
    public boolean isSAMLSessionInQueue(ServletRequest request) {
        // The request is assumed to be an HttpServletRequest. getSession(false) does not create a
        // session and may return null, which is passed on as it is.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpSession session = httpRequest.getSession(false);
        String sessionIndex = SAMLUtilities.getSAMLSessionIndex(session);

        if (sessionIndex == null) {
            // No SAMLSessionIndex found in session
            return false;
        }

        // A session index with neither a cache entry nor a table row gives false here (unknown,
        // or may have been cleaned).
        return contains(getIdWithTypePrefix(sessionIndex, CacheType.SESSION));
    }

    private String getIdWithTypePrefix(String id, CacheType cacheType) {
        // The enum constant's name becomes the prefix, e.g. SESSION and "abc" give "SESSION:abc".
        return cacheType + ":" + id;
    }
}
