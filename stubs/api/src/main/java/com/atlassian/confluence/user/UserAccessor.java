// Stand-in for the wiki server's user and group service (com.atlassian.confluence.user.UserAccessor):
// only the members this plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

public interface UserAccessor {

    // The user with the given name, or null when there is none.
    ConfluenceUser getUserByName(String name);

    // Creates the user in the writable directory with the given credential.
    ConfluenceUser createUser(User user, Credential credential);

    // Whether the user is deactivated.
    boolean isDeactivated(User user);

    // The group with the given name, or null when there is none.
    Group getGroup(String name);

    // Creates a group with the given name.
    Group createGroup(String name);

    // The groups the user belongs to.
    Pager<Group> getGroups(User user);

    // The members of the group.
    Pager<ConfluenceUser> getMembers(Group group);

    // Whether the user belongs to the group.
    boolean hasMembership(Group group, User user);

    // Adds the user to the group.
    void addMembership(Group group, User user);

    // Removes the user from the group.
    void removeMembership(Group group, User user);
}
