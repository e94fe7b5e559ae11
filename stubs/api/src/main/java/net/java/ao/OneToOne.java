// Stand-in for the wiki server's ActiveObjects API (net.java.ao.OneToOne): only the members this plug-in calls.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter that returns the one entity whose getter named by reverse points back at this
 * entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToOne {

    /** The name of the getter on the other entity that returns this entity. */
    String reverse();
}
