// Stand-in for the wiki server's ActiveObjects API (net.java.ao.schema.PrimaryKey): only the members this plug-in calls.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of an entity's primary key; value names the key field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrimaryKey {

    String value();
}
