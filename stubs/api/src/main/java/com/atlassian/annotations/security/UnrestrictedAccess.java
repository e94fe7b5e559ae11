// Stand-in for the host's security annotation (com.atlassian.annotations.security.UnrestrictedAccess):
// marks a servlet, filter or REST method that anyone may reach, including anonymous users.
package com.atlassian.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface UnrestrictedAccess {
}
