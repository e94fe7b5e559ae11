// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.transaction.TransactionCallback): the
// work that TransactionTemplate runs inside a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
