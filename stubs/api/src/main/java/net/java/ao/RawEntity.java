// Stand-in for the wiki server's ActiveObjects API (net.java.ao.RawEntity): only the members this plug-in calls.
package net.java.ao;

/**
 * An entity interface with a primary key of type K. Setters change the entity in memory; save
 * writes the changes to the store.
 */
public interface RawEntity<K> {

    void save();
}
