// Stand-in for the host's plug-in framework (com.atlassian.plugin.PluginParseException): thrown when
// a plug-in module's descriptor (for example a condition's parameters) cannot be read. The plug-in
// only names it in the throws clause of its conditions' init.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
