// Stand-in for the host's event API (com.atlassian.event.api.EventListener): marks a method of a
// registered listener that receives the events whose type is the method's single parameter.
package com.atlassian.event.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventListener {
}
