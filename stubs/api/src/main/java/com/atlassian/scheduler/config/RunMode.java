// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.config.RunMode): only the members this plug-in calls.
package com.atlassian.scheduler.config;

/**
 * Where a job runs: once in the whole cluster, or on the node that scheduled it.
 */
public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
