// Stand-in for the host's Spring scanner (com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport):
// marks a host service that the plug-in imports; the value is the bean id it is known by (empty:
// the default name for its type).
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface ComponentImport {
    String value() default "";
}
