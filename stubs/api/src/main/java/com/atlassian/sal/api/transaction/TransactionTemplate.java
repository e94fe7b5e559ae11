// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.transaction.TransactionTemplate): only
// the members this plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {

    // Runs the callback inside a transaction and returns its result.
    <T> T execute(TransactionCallback<T> action);
}
