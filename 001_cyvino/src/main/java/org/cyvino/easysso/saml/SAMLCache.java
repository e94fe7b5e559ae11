/*
 * Defines a store of SAML message IDs, kept separate by CacheType, each with a time to live. It
 * records IDs that were issued or seen, answers whether an ID is known, and checks whether the
 * SAML session index held in an HTTP session is recorded. The Active Objects @Transactional
 * annotation runs each method call in a transaction.
 */
package org.cyvino.easysso.saml;

import com.atlassian.activeobjects.tx.Transactional;

import jakarta.servlet.ServletRequest;

@Transactional
public interface SAMLCache {
    /**
     * The type is part of the stored key, so the same raw ID can be stored and removed under
     * several types independently.
     */
    public enum CacheType {
        RESPONSE, ASSERTION, LOGOUT, AUTH, LOGOUT_RESPONSE, SESSION;
    }

    /**
     * Time to live in millis for request/response IDs
     */
    public static long REQUEST_RESPONSE_TTL = 60 * 1000;

    /**
     * Time to live in millis for IDs of our own requests
     */
    public static long OUR_REQUEST_TTL = 5 * 60 * 1000;

    /**
     * Stores the saml id in the internal cache
     * @param id saml id
     * @param type Type of the id being stored
     * @param timeToLive in millis time to live for the id (for cache removal)
     */
    boolean storeId(String id, CacheType type, long timeToLive);

    /**
     * Generates a unique ID by {@link SAMLUtilities#createID()} and stores it on the cache
     * @param type Type of the id being stored
     * @param timeToLive in millis time to live for the id
     * @return generated id
     * @throws SAMLCacheIdException if no generated id could be stored
     */
    String generateIdAndStore(CacheType type, long timeToLive) throws SAMLCacheIdException;

    /**
     * Removes the id from cache
     * @param id Id of the request object
     * @param type Type of the id being stored
     */
    void remove(String id, CacheType type);

    /**
     * Checks if the cache contains the given id
     * @param id Id of the request object
     * @param cacheType Type of the id being stored
     * @return Boolean value indicating if the ID exists in the cache
     */
    boolean contains(String id, CacheType cacheType);

    /**
     * Drops every stored ID whose expiry time has already passed.
     */
    void cleanCache();

    /**
     * Reports whether the SAML session index in the request's HTTP session is recorded under the
     * SESSION type. Returns false when there is no index.
     */
    boolean isSAMLSessionInQueue(ServletRequest request);
}
