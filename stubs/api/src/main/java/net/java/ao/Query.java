// Stand-in for the wiki server's ActiveObjects API (net.java.ao.Query): only the members this plug-in calls.
package net.java.ao;

/**
 * A query for ActiveObjects.find: keeps the where clause (SQL-like text over column names, e.g.
 * "TIME_TO_KILL < 1234") and its parameters, for the store to evaluate.
 */
public class Query {

    private String whereClause;
    private Object[] whereParams = new Object[0];

    private Query() {
    }

    /** A query that selects all rows until a where clause is set. */
    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params.clone();
        return this;
    }

    /** The where clause, or null when every row matches. */
    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams.clone();
    }
}
