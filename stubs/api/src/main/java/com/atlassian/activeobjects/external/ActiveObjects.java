// Stand-in for the wiki server's ActiveObjects API (com.atlassian.activeobjects.external.ActiveObjects): only the members this plug-in calls.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * The host's entity store for the plug-in's entity interfaces.
 */
public interface ActiveObjects {

    /** Creates and stores a row with the given field values; fails with ActiveObjectsException on a duplicate key. */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    /** The entity with the given primary key, or null. */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    /** All entities of the type. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    /** The entities of the type that match the query. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <K> int count(Class<? extends RawEntity<K>> type);

    void delete(RawEntity<?>... entities);
}
