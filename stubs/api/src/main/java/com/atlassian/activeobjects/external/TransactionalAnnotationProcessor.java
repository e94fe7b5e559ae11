// Stand-in for the wiki server's ActiveObjects API (com.atlassian.activeobjects.external.TransactionalAnnotationProcessor): only the members this plug-in calls.
package com.atlassian.activeobjects.external;

/**
 * Makes the methods of beans annotated with {@link com.atlassian.activeobjects.tx.Transactional}
 * run in a transaction. The plug-in only has it injected; it calls no member.
 */
public interface TransactionalAnnotationProcessor {
}
