// Stand-in for the host's REST security annotation
// (com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess): marks a REST resource or
// method that anyone may call, including anonymous users.
package com.atlassian.plugins.rest.api.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface UnrestrictedAccess {
}
