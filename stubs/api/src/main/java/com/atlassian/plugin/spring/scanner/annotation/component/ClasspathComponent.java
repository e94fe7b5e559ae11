// Stand-in for the host's Spring scanner (com.atlassian.plugin.spring.scanner.annotation.component.ClasspathComponent):
// marks a component that comes from a library on the plug-in's own class path rather than from the host.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface ClasspathComponent {
}
