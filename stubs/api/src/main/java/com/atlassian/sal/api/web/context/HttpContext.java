// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.web.context.HttpContext):
// the plug-in imports it (Imports) but calls none of its members.
package com.atlassian.sal.api.web.context;

public interface HttpContext {
}
