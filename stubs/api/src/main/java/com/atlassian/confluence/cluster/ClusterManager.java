// Stand-in for the wiki server's cluster manager (com.atlassian.confluence.cluster.ClusterManager):
// only the members this plug-in calls.
package com.atlassian.confluence.cluster;

import java.util.Map;

public interface ClusterManager {

    // True when the server runs as a cluster of nodes.
    boolean isClustered();

    // Every known node of the cluster with its status.
    Map<ClusterNodeInformation, NodeStatus> getNodeStatusMap();

    // The node this code runs on, or null when the server is not clustered.
    ClusterNodeInformation getThisNodeInformation();
}
