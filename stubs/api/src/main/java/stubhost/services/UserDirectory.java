// Part of the wiki-server stand-in: the host's user and group directory, and what stands in for its
// Crowd APIs over it (com.atlassian.crowd.embedded.api.CrowdService, CrowdDirectoryService,
// DirectoryInstanceLoader with the directories' RemoteDirectory, ApplicationDAO, ApplicationService)
// and for the Seraph security configuration (SecurityConfig, RoleMapper, ElevatedSecurityGuard).
package stubhost.services;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.crowd.dao.application.ApplicationDAO;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.DirectoryMapping;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.seraph.auth.RoleMapper;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Users and groups of the wiki, seeded from stubhost/users.txt. A user belongs to the INTERNAL
 * directory (known from the start; new users go there) or to the CONNECTOR directory (known once
 * imported, i.e. found through that directory's RemoteDirectory). Names are case-insensitive. Every
 * user API of the host reads this one store; only known users are seen by them.
 */
final class UserDirectory {

    private static final Logger log = Logger.getLogger(UserDirectory.class);

    static final String SYSTEM_ADMIN = "SYSTEMADMINISTRATOR";
    static final String ADMIN = "ADMINISTRATECONFLUENCE";
    static final String USE = "USECONFLUENCE";

    /** One user as the directory holds it. */
    static final class Account {
        final String name;
        final HostDirectory directory;
        String password;
        String fullName;
        String email;
        boolean active;
        boolean known;
        final Set<String> groups = new LinkedHashSet<>();

        Account(String name, HostDirectory directory) {
            this.name = name;
            this.directory = directory;
        }
    }

    private final HostDirectory internal = new HostDirectory(1L, "Confluence Internal Directory", DirectoryType.INTERNAL,
            Set.of(OperationType.CREATE_USER));
    private final HostDirectory connector = new HostDirectory(2L, "LDAP server", DirectoryType.CONNECTOR, Set.of());
    private final List<Directory> directories = List.of(internal, connector);
    // by lower-case name
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    // lower-case name -> name as created
    private final Map<String, String> groups = new LinkedHashMap<>();
    // global permission -> names of the groups granted it
    private final Map<String, Set<String>> groupPermissions = new LinkedHashMap<>();

    UserDirectory() {
        try (InputStream in = UserDirectory.class.getResourceAsStream("/stubhost/users.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(in, "stubhost/users.txt"), StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    seed(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the user seed file", e);
        }
    }

    private void seed(String[] f) {
        if (f[0].equals("group")) {
            createGroup(f[1]);
            for (String permission : list(f[2])) {
                groupPermissions.computeIfAbsent(permission, p -> new LinkedHashSet<>()).add(f[1]);
            }
        } else if (f[0].equals("user")) {
            HostDirectory directory = f[1].equals("CONNECTOR") ? connector : internal;
            Account account = new Account(f[2], directory);
            account.password = f[3];
            account.fullName = f[4];
            account.email = f[5];
            account.active = Boolean.parseBoolean(f[6]);
            account.known = directory == internal;
            for (String group : list(f[7])) {
                account.groups.add(Objects.requireNonNull(group(group), "undeclared group " + group));
            }
            accounts.put(f[2].toLowerCase(), account);
        } else {
            throw new IllegalStateException("Unknown seed line kind: " + f[0]);
        }
    }

    private static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<>();
        for (String item : commaSeparated.split(",")) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    // ---- the store ----

    /** The known user of that name, or null. */
    synchronized Account find(String name) {
        Account account = name == null ? null : accounts.get(name.toLowerCase());
        return account != null && account.known ? account : null;
    }

    synchronized List<Account> knownAccounts() {
        return accounts.values().stream().filter(a -> a.known).toList();
    }

    /** Creates a user in the INTERNAL directory; null when the name is taken. */
    synchronized Account create(String name, String fullName, String email) {
        if (accounts.containsKey(name.toLowerCase())) {
            return null;
        }
        Account account = new Account(name, internal);
        account.fullName = fullName;
        account.email = email;
        account.active = true;
        account.known = true;
        accounts.put(name.toLowerCase(), account);
        return account;
    }

    /** The group's name as created, or null when there is no such group. */
    synchronized String group(String name) {
        return name == null ? null : groups.get(name.toLowerCase());
    }

    synchronized List<String> groups() {
        return List.copyOf(groups.values());
    }

    /** Creates the group; false when it exists. */
    synchronized boolean createGroup(String name) {
        return groups.putIfAbsent(name.toLowerCase(), name) == null;
    }

    synchronized List<String> groupsWith(String permission) {
        return List.copyOf(groupPermissions.getOrDefault(permission, Set.of()));
    }

    synchronized boolean groupHas(String group, String permission) {
        return groupPermissions.getOrDefault(permission, Set.of()).contains(group(group));
    }

    /** Whether the user is active and one of its groups is granted the global permission. */
    synchronized boolean has(Account account, String permission) {
        return account != null && account.active
                && account.groups.stream().anyMatch(g -> groupPermissions.getOrDefault(permission, Set.of()).contains(g));
    }

    boolean isAdmin(Account account) {
        return has(account, ADMIN) || has(account, SYSTEM_ADMIN);
    }

    ConfluenceUser confluenceUser(Account account) {
        synchronized (this) {
            return account == null ? null : new ConfluenceUserImpl(account.name, account.fullName, account.email);
        }
    }

    /** The known, active user whose name and password match, or null. */
    ConfluenceUser authenticate(String username, String password) {
        Account account = find(username);
        synchronized (this) {
            boolean ok = account != null && account.active && account.password != null && account.password.equals(password);
            return ok ? confluenceUser(account) : null;
        }
    }

    /** The user of the request's session (not when it is marked as logged out), or null. */
    ConfluenceUser currentUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute(HostServices.LOGGED_OUT_KEY) != null) {
            return null;
        }
        Principal principal = (Principal) session.getAttribute(HostServices.SESSION_USER_KEY);
        return principal == null ? null : confluenceUser(find(principal.getName()));
    }

    /** A directory's view of a user. */
    static final class CrowdUser implements User {
        private final String name;
        private final boolean active;

        CrowdUser(Account account) {
            this.name = account.name;
            this.active = account.active;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // ---- the directories ----

    /** A directory's configuration; every directory is active. */
    static final class HostDirectory implements Directory {
        private final Long id;
        private final String name;
        private final DirectoryType type;
        private final Set<OperationType> allowedOperations;

        HostDirectory(Long id, String name, DirectoryType type, Set<OperationType> allowedOperations) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.allowedOperations = allowedOperations;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return name + " (" + type + ")";
        }

        @Override
        public DirectoryType getType() {
            return type;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public Set<OperationType> getAllowedOperations() {
            return allowedOperations;
        }
    }

    /** The live view of one directory: a user of the CONNECTOR directory becomes known once found here. */
    private RemoteDirectory remote(HostDirectory directory) {
        return name -> {
            synchronized (UserDirectory.this) {
                Account account = name == null ? null : accounts.get(name.toLowerCase());
                if (account == null || account.directory != directory) {
                    throw new UserNotFoundException("No user " + name + " in directory " + directory.getName());
                }
                if (!account.known) {
                    account.known = true;
                    log.info("Imported user " + account.name + " from directory " + directory.getName());
                }
                return new CrowdUser(account);
            }
        };
    }

    /** Crowd's user service over the known users. */
    final class Crowd implements CrowdService {
        @Override
        public com.atlassian.crowd.embedded.api.User getUser(String name) {
            Account account = find(name);
            synchronized (UserDirectory.this) {
                return account == null ? null : new CrowdUser(account);
            }
        }

        /** Users (or their names, for a String query) matching the restriction tree, in the query's window. */
        @Override
        public <T> Iterable<T> search(UserQuery<T> query) {
            List<T> found = new ArrayList<>();
            synchronized (UserDirectory.this) {
                for (Account account : knownAccounts()) {
                    if (matches(account, query.getSearchRestriction())) {
                        found.add(query.getReturnType().cast(query.getReturnType() == String.class ? account.name : new CrowdUser(account)));
                    }
                }
            }
            int from = Math.min(query.getStartIndex(), found.size());
            int to = query.getMaxResults() < 0 ? found.size() : Math.min(found.size(), from + query.getMaxResults());
            return new ArrayList<>(found.subList(from, to));
        }

        private boolean matches(Account account, SearchRestriction restriction) {
            if (restriction == null) {
                return true;
            }
            if (restriction instanceof BooleanRestriction all) {
                return all.getRestrictions().stream().allMatch(r -> matches(account, r));
            }
            PropertyRestriction<?> property = (PropertyRestriction<?>) restriction;
            Object actual = switch (property.getProperty().getPropertyName()) {
                case "email" -> account.email;
                case "displayName" -> account.fullName;
                case "active" -> account.active;
                default -> throw new IllegalArgumentException("Unsupported user property " + property.getProperty().getPropertyName());
            };
            if (actual instanceof String text && property.getValue() instanceof String value) {
                return property.getMatchMode() == MatchMode.STARTS_WITH
                        ? text.toLowerCase().startsWith(value.toLowerCase())
                        : text.equalsIgnoreCase(value);
            }
            return Objects.equals(actual, property.getValue());
        }
    }

    /** Crowd's directory service: the INTERNAL and the CONNECTOR directory. */
    final class Directories implements CrowdDirectoryService {
        @Override
        public List<Directory> findAllDirectories() {
            return directories;
        }
    }

    /** Connects to a directory: its RemoteDirectory. */
    final class Loader implements DirectoryInstanceLoader {
        @Override
        public RemoteDirectory getDirectory(Directory directory) throws DirectoryInstantiationException {
            for (Directory d : directories) {
                if (d.getId().equals(directory.getId())) {
                    return remote((HostDirectory) d);
                }
            }
            throw new DirectoryInstantiationException("Unknown directory " + directory.getId());
        }
    }

    /** Crowd's application store: the wiki's embedded application "crowd-embedded" over both directories. */
    final class Applications implements ApplicationDAO {
        @Override
        public Application findByName(String name) throws ApplicationNotFoundException {
            if (!"crowd-embedded".equals(name)) {
                throw new ApplicationNotFoundException("No application " + name);
            }
            List<DirectoryMapping> mappings = new ArrayList<>();
            for (Directory directory : directories) {
                mappings.add(() -> directory);
            }
            return () -> mappings;
        }
    }

    /** Seraph's configuration: role mapper and elevated security guard. */
    final class Security implements SecurityConfig {
        // a known, active user may log in
        private final RoleMapper roleMapper = (user, request) -> {
            Account account = user == null ? null : find(user.getName());
            synchronized (UserDirectory.this) {
                return account != null && account.active;
            }
        };
        // the host keeps no count of failed logins, so a success has nothing to reset
        private final ElevatedSecurityGuard guard = (request, userName) -> log.debug("Successful login of " + userName);

        @Override
        public RoleMapper getRoleMapper() {
            return roleMapper;
        }

        @Override
        public ElevatedSecurityGuard getElevatedSecurityGuard() {
            return guard;
        }
    }
}
