// Stand-in for the host's Spring scanner (com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService):
// marks a component that the plug-in offers to the host as a service under the given interfaces
// (under its own class when none is given).
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {
    Class<?>[] value() default {};
}
