// Stand-in for the wiki server's ActiveObjects API (net.java.ao.Entity): only the members this plug-in calls.
package net.java.ao;

/**
 * An entity whose primary key is a generated integer ID.
 */
public interface Entity extends RawEntity<Integer> {

    int getID();
}
