// Stand-in for the wiki server's cluster node description
// (com.atlassian.confluence.cluster.ClusterNodeInformation): only the members this plug-in calls.
package com.atlassian.confluence.cluster;

public interface ClusterNodeInformation {

    // An identifier of the node that does not reveal its address.
    String getAnonymizedNodeIdentifier();
}
