// Stand-in for the wiki server's cluster lock API (com.atlassian.beehive.ClusterLock): only the members this plug-in calls.
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/**
 * A lock shared by all nodes of the cluster; the plug-in uses tryLock and unlock.
 */
public interface ClusterLock extends Lock {
}
