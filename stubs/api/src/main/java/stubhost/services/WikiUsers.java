// Part of the wiki-server stand-in: stands in for the host's user and permission APIs over its user
// directory: SAL UserManager (com.atlassian.sal.api.user.UserManager), the wiki's UserAccessor,
// com.atlassian.user GroupManager and UserManager, ConfluenceAccessManager, PermissionManager and
// SpacePermissionManager.
package stubhost.services;

import com.atlassian.confluence.core.InsufficientPrivilegeException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserManagementOperationFailedException;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubhost.services.UserDirectory.Account;

/**
 * Groups decide: a user is an administrator through a group granted ADMINISTRATECONFLUENCE or
 * SYSTEMADMINISTRATOR, a system administrator through SYSTEMADMINISTRATOR. Changes of users and
 * groups need an administrator as the thread's user (AuthenticatedUserThreadLocal).
 */
final class WikiUsers {

    private final UserDirectory directory;

    WikiUsers(UserDirectory directory) {
        this.directory = directory;
    }

    /** A group of the directory, by name. */
    private record HostGroup(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A result list. */
    private record ListPager<T>(List<T> items) implements Pager<T> {
        @Override
        public Iterator<T> iterator() {
            return items.iterator();
        }
    }

    /** The directory's group of that name (case-insensitive), or null. */
    private Group group(String name) {
        String group = directory.group(name);
        return group == null ? null : new HostGroup(group);
    }

    private Account account(User user) {
        return user == null ? null : directory.find(user.getName());
    }

    private boolean active(User user) {
        Account account = account(user);
        synchronized (directory) {
            return account != null && account.active;
        }
    }

    private void requireAdmin(String change) {
        ConfluenceUser actor = AuthenticatedUserThreadLocal.get();
        if (actor == null || !directory.isAdmin(directory.find(actor.getName()))) {
            throw new InsufficientPrivilegeException((actor == null ? "Anonymous" : actor.getName()) + " may not " + change);
        }
    }

    /** SAL's user manager. */
    final class Sal implements UserManager {
        @Override
        public UserProfile getRemoteUser(HttpServletRequest request) {
            ConfluenceUser user = directory.currentUser(request);
            if (user == null) {
                return null;
            }
            return new UserProfile() {
                @Override
                public UserKey getUserKey() {
                    return user.getKey();
                }

                @Override
                public String getUsername() {
                    return user.getName();
                }
            };
        }

        @Override
        public boolean isAdmin(UserKey userKey) {
            // The key's string value is looked up as a username, and the same is done in
            // isSystemAdmin; in Confluence a user key is generally a generated value, not the
            // username.
            return directory.isAdmin(directory.find(userKey.getStringValue()));
        }

        @Override
        public boolean isSystemAdmin(UserKey userKey) {
            return directory.has(directory.find(userKey.getStringValue()), UserDirectory.SYSTEM_ADMIN);
        }
    }

    /** The wiki's user and group service. */
    final class Accessor implements UserAccessor {
        @Override
        public ConfluenceUser getUserByName(String name) {
            return directory.confluenceUser(directory.find(name));
        }

        @Override
        public ConfluenceUser createUser(User user, Credential credential) {
            requireAdmin("create users");
            // The credential is ignored, so the new account has no password and
            // UserDirectory.authenticate never accepts it, whereas the real UserAccessor stores
            // the given credential for the user.
            Account account = directory.create(user.getName(), user.getFullName(), user.getEmail());
            if (account == null) {
                throw new UserManagementOperationFailedException("User " + user.getName() + " exists");
            }
            return directory.confluenceUser(account);
        }

        @Override
        public boolean isDeactivated(User user) {
            return !active(user);
        }

        @Override
        public Group getGroup(String name) {
            return group(name);
        }

        @Override
        public Group createGroup(String name) {
            requireAdmin("create groups");
            if (!directory.createGroup(name)) {
                throw new UserManagementOperationFailedException("Group " + name + " exists");
            }
            return new HostGroup(name);
        }

        @Override
        public Pager<Group> getGroups(User user) {
            List<Group> groups = new ArrayList<>();
            Account account = account(user);
            synchronized (directory) {
                if (account != null) {
                    account.groups.forEach(g -> groups.add(new HostGroup(g)));
                }
            }
            return new ListPager<>(groups);
        }

        @Override
        public Pager<ConfluenceUser> getMembers(Group group) {
            List<ConfluenceUser> members = new ArrayList<>();
            String name = directory.group(group.getName());
            synchronized (directory) {
                for (Account account : directory.knownAccounts()) {
                    if (account.groups.contains(name)) {
                        members.add(directory.confluenceUser(account));
                    }
                }
            }
            return new ListPager<>(members);
        }

        @Override
        public boolean hasMembership(Group group, User user) {
            Account account = account(user);
            synchronized (directory) {
                return account != null && account.groups.contains(directory.group(group.getName()));
            }
        }

        @Override
        public void addMembership(Group group, User user) {
            requireAdmin("change group memberships");
            synchronized (directory) {
                member(group, user).groups.add(directory.group(group.getName()));
            }
        }

        @Override
        public void removeMembership(Group group, User user) {
            requireAdmin("change group memberships");
            synchronized (directory) {
                member(group, user).groups.remove(directory.group(group.getName()));
            }
        }

        private Account member(Group group, User user) {
            Account account = account(user);
            if (account == null || directory.group(group.getName()) == null) {
                throw new UserManagementOperationFailedException("No user " + user.getName() + " or group " + group.getName());
            }
            return account;
        }
    }

    /** com.atlassian.user's group manager. */
    final class Groups implements GroupManager {
        @Override
        public Pager<Group> getGroups() {
            return new ListPager<>(directory.groups().stream().map(g -> (Group) new HostGroup(g)).toList());
        }

        @Override
        public Group getGroup(String groupName) {
            return group(groupName);
        }
    }

    /** com.atlassian.user's user manager: saves a user's full name and email. */
    final class Users implements com.atlassian.user.UserManager {
        @Override
        public void saveUser(User user) throws EntityException {
            Account account = account(user);
            if (account == null) {
                throw new EntityException("No user " + user.getName());
            }
            synchronized (directory) {
                account.fullName = user.getFullName();
                account.email = user.getEmail();
            }
        }
    }

    /** The wiki's access manager: an active user one of whose groups holds USECONFLUENCE may use the wiki. */
    final class Access implements ConfluenceAccessManager {
        @Override
        public AccessStatus getUserAccessStatus(User user) {
            boolean canUse = directory.has(account(user), UserDirectory.USE);
            return () -> canUse;
        }
    }

    /** The wiki's permission manager: an active user may view content, an anonymous visitor may not. */
    final class Permissions implements PermissionManager {
        @Override
        public boolean hasPermission(User user, Permission permission, Object target) {
            // The target and every permission other than VIEW are ignored, so any active user may
            // view anything and is granted nothing else, whereas Confluence's PermissionManager
            // checks the permission against the target's space and page restrictions.
            return user != null && permission == Permission.VIEW && active(user);
        }
    }

    /** The wiki's global permission grants: to groups only, as the seed file gives them. */
    final class Grants implements SpacePermissionManager {
        @Override
        public Map<String, String> getUsersForPermissionType(String permissionType, Object space) {
            // This is always empty because grants here exist only for groups; Confluence can also
            // grant a permission to a single user, which this map would list.
            return Map.of();
        }

        @Override
        public Map<String, String> getGroupsForPermissionType(String permissionType, Object space) {
            Map<String, String> groups = new LinkedHashMap<>();
            directory.groupsWith(permissionType).forEach(g -> groups.put(g, g));
            return groups;
        }

        @Override
        public List<SpacePermission> getGlobalPermissions(String permissionType) {
            List<SpacePermission> grants = new ArrayList<>();
            for (String group : directory.groupsWith(permissionType)) {
                grants.add(new SpacePermission() {
                    @Override
                    public boolean isUserPermission() {
                        return false;
                    }

                    @Override
                    public ConfluenceUser getUserSubject() {
                        return null;
                    }

                    @Override
                    public boolean isGroupPermission() {
                        return true;
                    }

                    @Override
                    public String getGroup() {
                        return group;
                    }
                });
            }
            return grants;
        }

        @Override
        public boolean hasPermission(String permissionType, Object space, User user) {
            // The space argument is ignored and only group grants count, so this is a global
            // check; Confluence also weighs the space's own permissions and permissions granted
            // directly to the user.
            return directory.has(account(user), permissionType);
        }

        @Override
        public boolean groupHasPermission(String permissionType, Object space, String group) {
            return directory.groupHas(group, permissionType);
        }
    }
}
