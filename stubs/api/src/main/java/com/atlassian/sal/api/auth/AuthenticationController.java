// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.auth.AuthenticationController):
// the plug-in imports it (Imports) but calls none of its members.
package com.atlassian.sal.api.auth;

public interface AuthenticationController {
}
