// Stand-in for the wiki server's permission kinds (com.atlassian.confluence.security.Permission):
// only the constants this plug-in uses.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW
}
