// Stand-in for the wiki server's user directory API (com.atlassian.crowd.embedded.api.DirectoryType):
// only the constants this plug-in uses.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    // The server's own user store.
    INTERNAL,
    // An LDAP server read directly.
    CONNECTOR,
    // An LDAP server that checks passwords while users are kept locally.
    DELEGATING
}
