// Stand-in for the wiki server's cluster node status (com.atlassian.confluence.cluster.NodeStatus):
// the plug-in only names the type as a map value and calls none of its members.
package com.atlassian.confluence.cluster;

public interface NodeStatus {
}
