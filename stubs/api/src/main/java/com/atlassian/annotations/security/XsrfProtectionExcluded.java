// Stand-in for the host's security annotation (com.atlassian.annotations.security.XsrfProtectionExcluded):
// marks a REST method whose requests are not checked for an XSRF token.
package com.atlassian.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface XsrfProtectionExcluded {
}
