// Stand-in for the wiki server's cluster lock API (com.atlassian.beehive.ClusterLockService): only the members this plug-in calls.
package com.atlassian.beehive;

/**
 * The host's cluster lock service: one lock per name.
 */
public interface ClusterLockService {

    ClusterLock getLockForName(String lockName);
}
