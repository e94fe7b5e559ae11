// Stand-in for the wiki server's user directory API (com.atlassian.crowd.embedded.api.OperationType):
// only the constants this plug-in uses.
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER
}
