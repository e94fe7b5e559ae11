// Stand-in for the host's plug-in framework (com.atlassian.plugin.PluginController):
// the plug-in imports it (Imports) but calls none of its members.
package com.atlassian.plugin;

public interface PluginController {
}
