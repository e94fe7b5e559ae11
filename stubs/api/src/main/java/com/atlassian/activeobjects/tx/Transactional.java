// Stand-in for the wiki server's ActiveObjects API (com.atlassian.activeobjects.tx.Transactional): only the members this plug-in calls.
package com.atlassian.activeobjects.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface whose method calls each run in one ActiveObjects transaction.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {
}
