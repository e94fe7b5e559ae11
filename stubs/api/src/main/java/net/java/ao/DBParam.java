// Stand-in for the wiki server's ActiveObjects API (net.java.ao.DBParam): only the members this plug-in calls.
package net.java.ao;

/**
 * A field name (database column name, e.g. "NODE_ID") and the value to store in it when an entity
 * is created.
 */
public class DBParam {

    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
