// Stand-in for the wiki server's user API (com.atlassian.user.GroupManager): only the members this
// plug-in calls.
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

public interface GroupManager {

    // Every group.
    Pager<Group> getGroups() throws EntityException;

    // The group with the given name, or null when there is none.
    Group getGroup(String groupName) throws EntityException;
}
