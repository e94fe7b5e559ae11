// Stand-in for the wiki server's ActiveObjects API (net.java.ao.Accessor): only the members this plug-in calls.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the field that an entity getter or setter reads or writes, in place of the name derived from
 * the method name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Accessor {

    String value();
}
