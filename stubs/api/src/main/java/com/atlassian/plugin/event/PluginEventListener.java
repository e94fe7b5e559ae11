// Stand-in for the host's plug-in framework (com.atlassian.plugin.event.PluginEventListener): marks a
// method of a registered listener that receives plug-in framework events of its parameter's type.
package com.atlassian.plugin.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginEventListener {
}
