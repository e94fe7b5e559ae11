package stubhost;

import com.atlassian.confluence.user.UserAccessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "header login": paid, a rule's header logs the named user in (unpaid, nobody), a rule limited
 * to an IP range ignores clients outside it (a forwarded-for header does not bring them in), and a
 * user known only to the LDAP (CONNECTOR) directory is imported on that login, unless none of their
 * groups may use the wiki. The request-attribute
 * rule is in X509LoginJobTest (the attribute comes from the X.509 filter); a rule turning NTLM off is
 * in NtlmFilterComponentTest (NTLM stays behind the NTLM library's licence here).
 */
class HeaderLoginJobTest extends JobTest {

    static final String RULE = "[{\"type\":\"HEADER\",\"name\":\"X-Remote-User\",\"getUsername\":true,\"disableNTLM\":false,\"ipFilter\":\"%s\"}]";

    @BeforeEach
    void pay() throws Exception {
        paid(true);
        login("admin", "admin");
    }

    @AfterEach
    void restore() throws Exception {
        rest("PUT", "/headers", "[]");
        paid(false);
    }

    @Test
    void headerLogsTheNamedUserIn() throws Exception {
        rest("PUT", "/headers", String.format(RULE, ""));
        assertEquals("user", whoIsLoggedIn("X-Remote-User", "user"));
        assertEquals("302", whoIsLoggedIn("X-Remote-User", "nobody"));
    }

    /** A stored rule of a type the plug-in does not know is skipped; the other rules still work. */
    @Test
    void ruleOfAnUnknownTypeIsSkipped() throws Exception {
        rest("PUT", "/headers", "[" + String.format(RULE, "").replace("HEADER", "TOKEN").replaceAll("^\\[|\\]$", "") + ","
                + String.format(RULE, "").replaceAll("^\\[|\\]$", "") + "]");
        assertEquals("user", whoIsLoggedIn("X-Remote-User", "user"));
    }

    /** Job "unpaid gate": without a licence the header logs nobody in. */
    @Test
    void unpaidTheHeaderLogsNobodyIn() throws Exception {
        rest("PUT", "/headers", String.format(RULE, ""));
        paid(false);
        assertEquals("302", whoIsLoggedIn("X-Remote-User", "user"));
    }

    /** A user none of whose groups holds the wiki's use permission is refused, and the plug-in logs why. */
    @Test
    void userWithoutTheUsePermissionIsRefused() throws Exception {
        rest("PUT", "/headers", String.format(RULE, ""));
        assertEquals("302", whoIsLoggedIn("X-Remote-User", "visitor"));
        assertTrue(LOG.stream().anyMatch(line -> line.contains("username visitor is not authorized")));
    }

    @Test
    void ruleLimitedToAnIpRangeIgnoresClientsOutsideIt() throws Exception {
        rest("PUT", "/headers", String.format(RULE, "10.0.0.0/8"));
        assertEquals("302", whoIsLoggedIn("X-Remote-User", "user", "X-Forwarded-For", "10.1.2.3"));
        rest("PUT", "/headers", String.format(RULE, "127.0.0.0/8"));
        assertEquals("user", whoIsLoggedIn("X-Remote-User", "user"));
    }

    /** Job "LDAP import": the first SSO login of a user known only to the LDAP directory imports them. */
    @Test
    void ldapUserIsImportedOnFirstLogin() throws Exception {
        UserAccessor users = (UserAccessor) host.services().beans().get("userAccessor");
        assertNull(users.getUserByName("ldapuser"), "not known to the wiki before");
        rest("PUT", "/headers", String.format(RULE, ""));
        assertEquals("ldapuser", whoIsLoggedIn("X-Remote-User", "ldapuser"));
        assertNotNull(users.getUserByName("ldapuser"), "imported");
    }
}
