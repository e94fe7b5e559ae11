// Stand-in for the wiki server's bootstrap manager (com.atlassian.confluence.setup.BootstrapManager):
// only the members this plug-in calls.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {

    // The node's own home directory.
    File getLocalHome();

    // The home directory shared by all nodes.
    File getSharedHome();
}
