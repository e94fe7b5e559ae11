// Stand-in for the host's Velocity support (com.atlassian.velocity.htmlsafe.HtmlSafe): marks a method
// whose returned text is already HTML and must not be escaped again by the template.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HtmlSafe {
}
